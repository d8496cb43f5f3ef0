/*
 * Mutable model of one edition, filled through setters. setArticles flattens the items' pages into
 * one issue-wide list and numbers them, and getSpreads groups that list into spreads on first use,
 * caching the result until setArticles runs again. Screen sizes come from a DisplayEnvironment
 * shared by all issues through the static configure call, which must run before either size
 * getter. Ad infos, zoom limits, orientation support and product fields are stored exactly as
 * given.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An edition as its XML describes it: its items (articles) with their pages, and the spreads
 * those pages form.
 */
public class Issue {

    public static final int METADATA_VERSION_MINIMUM = 1;

    /**
     * Static, so every Issue sees the environment last passed to configure; it stays null until
     * then.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private String mProduct;
    private Date mPublishDate;
    private String mTitle;
    private String mLongDescription;
    private boolean mSupportsZooming;
    private float mMaximumZoomFactor;
    private float mCustomMaximumZoomFactor;
    private boolean mUsesSpreadLayout;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mAdSlotName;
    private String mCommonBitmapStorePath;
    private ArrayList<Article> mArticles = new ArrayList<>();
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();
    private ArrayList<Page> mPages = new ArrayList<>();
    /**
     * Null means not yet computed; getSpreads fills it and setArticles clears it.
     */
    private ArrayList<Spread> mSpreads;

    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    public HashMap<String, AdInfo> getAdInfos() {
        return mAdInfos;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    public String getGUID() {
        return mGUID;
    }

    public String getLongDescription() {
        return mLongDescription;
    }

    public float getMaximumZoomFactor() {
        return mMaximumZoomFactor;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public int getPackageVersion() {
        return mPackageVersion;
    }

    /**
     * Returns the list built by setArticles itself, not a copy.
     */
    public List<Page> getPages() {
        return mPages;
    }

    public String getProduct() {
        return mProduct;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    /**
     * Reading through the static environment throws NullPointerException if configure has not been
     * called.
     */
    public Size getScreenLandscapeSize() {
        return new Size(sDisplayEnvironment.getLandscapeScreenWidth(), sDisplayEnvironment.getLandscapeScreenHeight());
    }

    public Size getScreenPortraitSize() {
        return new Size(sDisplayEnvironment.getPortraitScreenWidth(), sDisplayEnvironment.getPortraitScreenHeight());
    }

    /**
     * The cover stands alone; later pages pair up left and right. The first page of an item that
     * asks for the right side stands alone when no left page is open.
     */
    public List<Spread> getSpreads() {
        // Worked example with pages P0 to P5, where P2 and P3 are first pages of
        // FIRST_PAGE_ON_RIGHT items: P0 closes at once as the cover, P1 stays open, P2 joins it
        // and closes [P1, P2], P3 is opened alone and closes because it asks for the right side,
        // then P4 and P5 pair, giving [P0], [P1, P2], [P3], [P4, P5].
        if (mSpreads == null) {
            ArrayList<Spread> spreads = new ArrayList<>();
            ArrayList<Page> open = new ArrayList<>();
            for (Page page : mPages) {
                Article article = page.getArticle();
                // indexOf equal to 0 means the page is its item's first; a page with no item never
                // forces a break.
                boolean onRight = article != null && article.getPages().indexOf(page) == 0
                        && article.getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT;
                open.add(page);
                // The isEmpty test makes the very first page a spread by itself; with no pages at
                // all the result is an empty list.
                if (spreads.isEmpty() || open.size() == 2 || onRight) {
                    // The index is the number of spreads so far, so indices run 0, 1, 2 in order.
                    spreads.add(new Spread(open, spreads.size()));
                    // The list is replaced rather than cleared because Spread keeps the list it
                    // was given.
                    open = new ArrayList<>();
                }
            }
            // A trailing left page with no partner becomes its own spread.
            if (!open.isEmpty()) {
                spreads.add(new Spread(open, spreads.size()));
            }
            mSpreads = spreads;
        }
        return mSpreads;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVariantName() {
        return mVariantName;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public boolean supportsZooming() {
        return mSupportsZooming;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    /**
     * Numbers the pages of all items in order.
     */
    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;
        mPages = new ArrayList<>();
        // Clearing the cache makes the next getSpreads rebuild from the new pages.
        mSpreads = null;
        for (Article article : articles) {
            for (Page page : article.getPages()) {
                // Indices are positions in the flattened list, so with items of 3 and 2 pages the
                // first item's pages get 0 to 2 and the second item's get 3 and 4.
                page.setIndexInIssue(mPages.size());
                mPages.add(page);
            }
        }
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public void setGUID(String guid) {
        mGUID = guid;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public void setProductTag(String productTag) {
        mProductTag = productTag;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    @Override
    public String toString() {
        // The page count comes from the flattened list, so it reads 0 before setArticles.
        return "Issue{guid='" + mGUID + "', title='" + mTitle + "', pages=" + mPages.size() + "}";
    }
}
