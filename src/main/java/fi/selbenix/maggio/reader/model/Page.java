/*
 * Mutable page model that links back to its item and holds up to two PageOrientation objects, one
 * per screen orientation, either of which may be null. Setting an orientation also points that
 * orientation back at this page, so the two stay linked both ways. The issue-wide index is set by
 * Issue.setArticles through a package-private setter.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;

/**
 * One page of an issue, with a portrait and/or a landscape orientation.
 */
public class Page {

    private String mGuid;
    private String mAnalyticsID;
    private String mAdID;
    /**
     * Spread.noAdsAfter reads this flag only from a spread's last page.
     */
    private boolean mNoAdsAfter;
    /**
     * Zero until Issue.setArticles numbers the page; IssueViewModel.getPage(Page) uses it as a
     * list position.
     */
    private int mIndexInIssue;
    private Article mArticle;
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;

    public String getAdID() {
        return mAdID;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public Article getArticle() {
        return mArticle;
    }

    public String getGuid() {
        return mGuid;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    /**
     * Any orientation other than LANDSCAPE, including null, selects the portrait one.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        return orientation == Orientation.LANDSCAPE ? mLandscapePageOrientation : mPortraitPageOrientation;
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * False when the page has no layout for that orientation, for example a portrait-only page
     * asked for LANDSCAPE.
     */
    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        return getPageOrientation(orientation) != null;
    }

    public boolean noAdsAfter() {
        return mNoAdsAfter;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
        mLandscapePageOrientation = landscapePageOrientation;
        if (landscapePageOrientation != null) {
            landscapePageOrientation.setPage(this);
        }
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
        mPortraitPageOrientation = portraitPageOrientation;
        if (portraitPageOrientation != null) {
            portraitPageOrientation.setPage(this);
        }
    }

    @Override
    public String toString() {
        return "Page{index=" + mIndexInIssue + ", guid='" + mGuid + "'}";
    }
}
