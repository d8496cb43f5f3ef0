/*
 * Mutable model of a page in one orientation: its display and original sizes, the file reference
 * for its content, optional thumbnails and HTML overlays, and two flags recording whether
 * thumbnails and the large image have been processed. The back link to the owning Page is set only
 * by Page's orientation setters, through a package-private method.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;

/**
 * One orientation of a page: its size, its files, thumbnails and HTML overlays.
 */
public class PageOrientation {

    /**
     * Null until this object is passed to Page.setPortraitPageOrientation or
     * setLandscapePageOrientation.
     */
    private Page mPage;
    private Orientation mOrientation;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    /**
     * These lists stay null until set, and the getters return them as stored, not as copies.
     */
    private ArrayList<Thumbnail> mThumbnails;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mThumbnailsProcessed;
    private boolean mLargeImageProcessed;

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public Page getPage() {
        return mPage;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public boolean isThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    void setPage(Page page) {
        mPage = page;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
    }
}
