/*
 * Mutable holder for one item's text fields, its ordered pages and its spread layout mode.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

/**
 * An item of the issue: a story or section with its pages, listed in the table of contents unless
 * told otherwise.
 */
public class Article {

    /**
     * FIRST_PAGE_ON_RIGHT makes Issue.getSpreads end a spread at this item's first page, pairing
     * it with an open left page or leaving it alone, so the next page starts a new spread.
     */
    public enum SpreadLayoutMode {
        DEFAULT,
        FIRST_PAGE_ON_RIGHT,
    }

    private String mID;
    private String mGuid;
    private String mKicker;
    private String mTitle;
    private String mShortDescription;
    private String mAuthor;
    /**
     * Defaults to true; IssueViewModel's table of contents also leaves out items with no pages,
     * whatever this flag says.
     */
    private boolean mShowInToc = true;
    private SpreadLayoutMode mSpreadLayoutMode = SpreadLayoutMode.DEFAULT;
    /**
     * getPages and setPages share this list rather than copying it; Issue.setArticles numbers
     * pages from it once, so pages added afterwards keep index 0 until setArticles runs again.
     */
    private ArrayList<Page> mPages = new ArrayList<>();
    private Issue mIssue;

    public String getAuthor() {
        return mAuthor;
    }

    public String getGuid() {
        return mGuid;
    }

    public String getID() {
        return mID;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public String getKicker() {
        return mKicker;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setID(String id) {
        mID = id;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
