/*
 * Fixed list of pages with a position among the issue's spreads, plus a forced orientation that
 * starts null.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;

import java.util.List;

/**
 * The pages shown side by side in landscape: the cover alone, then pairs of pages.
 */
public class Spread {

    private final List<Page> mPages;
    private final int mIndexInIssue;
    private Orientation mForcedPageOrientation;

    /**
     * Keeps the given list itself, so the caller must not reuse it for another spread.
     */
    public Spread(List<Page> pages, int indexInIssue) {
        mPages = pages;
        mIndexInIssue = indexInIssue;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public List<Page> getPages() {
        return mPages;
    }

    /**
     * Reads only the last page; an empty list throws IndexOutOfBoundsException.
     */
    public boolean noAdsAfter() {
        return mPages.get(mPages.size() - 1).noAdsAfter();
    }

    public void setForcedPageOrientation(Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }
}
