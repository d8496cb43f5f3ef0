/*
 * Reads an issue description from an XML stream into an Issue with its articles, pages, page
 * orientations, thumbnails, HTML overlays and ad records. parse hands the stream to a pull parser
 * positioned on the root issue tag. parseIssueWithParser then walks the events, passing the items
 * subtree to parseArticles, each page to parsePage, and each object to parseObject through
 * parseObjectsPositioned. Each nested method starts on its own start tag and returns while the
 * shared parser sits on the matching end tag, so the caller's next() resumes right after that
 * subtree. A map of ad records, created when items starts, is filled by parseObject and stored on
 * the issue, and a spread-layout pass after the walk adjusts ad pages and spread orientations.
 */
package fi.selbenix.maggio.reader.model;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IssueXMLParser
{
    /**
     * Passed as the namespace to require; a null namespace means require checks only the event
     * type and the tag name.
     */
    private static final String ns = null;
    /**
     * The pattern expects a four-digit year, two-digit date and time fields, and a numeric zone
     * offset such as +0200 after the time; Locale.US keeps parsing independent of the device
     * locale. SimpleDateFormat holds mutable state, so one instance of this parser should not be
     * used from several threads at once.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    /**
     * Returns the parsed Issue, or null when parsePrivate caught a failure or the root attributes
     * were rejected. parsePrivate closes the stream however parsing ends, so the caller must not
     * read from it afterwards.
     */
    public Issue parse(InputStream input) throws XMLParsingException
    {
        try
        {
            return parsePrivate(input);
        }
        catch (Exception e)
        {
            Log.error("Parsing issue failed with exception", e);
            throw new XMLParsingException("XML parsing error", e);
        }
    }

    private Issue parsePrivate(InputStream input) throws XmlPullParserException, IOException, XMLParsingException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace handling off, prefixed names reach getName unchanged, and the plain
            // string comparisons below match the raw tag names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the input encoding itself.
            parser.setInput(input, null);
            // Moves from the document start to the root element's start tag, which
            // parseIssueWithParser then requires to be issue.
            parser.nextTag();
            return parseIssueWithParser(parser);
        }
        catch (Exception e)
        {
            // Any failure inside is logged and turned into a null result instead of being
            // rethrown. This includes number errors from missing numeric attributes and
            // XMLParsingException from the structural checks.
            Log.error("Parsing issue failed with exception", e);
            return null;
        }
        finally
        {
            try
            {
                // Closing in finally releases the stream after success, rejection and failure
                // alike; a close error is only logged, so it does not replace the parse result.
                input.close();
            }
            catch (Exception e)
            {
                Log.error("Closing issue InputStream failed with exception", e);
            }
        }
    }

    @SuppressWarnings("PMD.AvoidBranchingStatementAsLastInLoop")
    private Issue parseIssueWithParser(XmlPullParser parser) throws XmlPullParserException, IOException, XMLParsingException
    {
        // The first event the loop handles is this same start tag, which is why the issue branch
        // below reads the root attributes.
        parser.require(XmlPullParser.START_TAG, ns, "issue");
        int event = parser.getEventType();
        Issue issue = null;

        // The loop ends only at END_DOCUMENT; the END_TAG case takes no action for the issue end
        // tag or for any other tag.
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                {
                    String name = parser.getName();
                    if (name.equals("issue"))
                    {
                        String zoomFlag = parser.getAttributeValue(null, "zoom_enabled");
                        String spreadsFlag = parser.getAttributeValue(null, "use_spreads");
                        // Float.parseFloat and the two Integer.parseInt calls throw when their
                        // attribute is missing, and parsePrivate turns that into a null issue.
                        // Missing string attributes simply stay null.
                        float maximumZoom = Float.parseFloat(parser.getAttributeValue(null, "maximum_zoom_factor"));
                        String publishedDateString = parser.getAttributeValue(null, "published_date");
                        String displayType = parser.getAttributeValue(null, "display_type");
                        String productName = parser.getAttributeValue(null, "product_name");
                        String productTag = parser.getAttributeValue(null, "product_tag");
                        String product = parser.getAttributeValue(null, "product");
                        int metadataVersion = Integer.parseInt(parser.getAttributeValue(null, "metadata_version"));
                        int packageVersion = Integer.parseInt(parser.getAttributeValue(null, "package_version"));
                        String guid = parser.getAttributeValue(null, "guid");
                        String adSlotName = parser.getAttributeValue(null, "richie_ad_slot_name");
                        // Rejects the root when guid or use_spreads is missing, when either
                        // version is below Issue.METADATA_VERSION_MINIMUM, or when the zoom factor
                        // lies outside 1.0 to 10.0 inclusive. For example, maximum_zoom_factor
                        // "2.5" passes, while "0.5" or "12" is rejected. The package version is
                        // compared against the same metadata minimum.
                        if (guid == null
                                || spreadsFlag == null
                                || metadataVersion < Issue.METADATA_VERSION_MINIMUM
                                || packageVersion < Issue.METADATA_VERSION_MINIMUM
                                || (maximumZoom < 1.0) || (maximumZoom > 10.0))
                        {
                            Log.warn("Invalid issue element attributes:");
                            // Every root attribute is logged so the failing value can be found;
                            // returning null here ends parsing at the root and leaves no partial
                            // issue.
                            for (int i = 0; i < parser.getAttributeCount(); ++i)
                            {
                                Log.warn("     '" + parser.getAttributeName(i) + "' = '" + parser.getAttributeValue(i) + "'");
                            }
                            return null;
                        }

                        // parseDate yields null for a missing, empty or malformed published_date,
                        // so the issue may carry no publish date.
                        Date publishedDate = parseDate(publishedDateString);
                        // parseBoolean accepts "true" or a positive integer; an absent
                        // zoom_enabled reads as false.
                        boolean usesSpreadLayout = parseBoolean(spreadsFlag);
                        boolean supportsZooming = parseBoolean(zoomFlag);

                        // The Issue is created only here. The child branches below that test for
                        // null throw XMLParsingException when their element shows up before the
                        // issue start tag has been handled.
                        issue = new Issue();
                        issue.setGUID(guid);
                        issue.setMetadataVersion(metadataVersion);
                        issue.setPackageVersion(packageVersion);
                        issue.setVariantName(displayType);
                        issue.setProductName(productName);
                        issue.setProductTag(productTag);
                        issue.setProduct(product);
                        issue.setPublishDate(publishedDate);
                        issue.setSupportsZooming(supportsZooming);
                        issue.setMaximumZoomFactor(maximumZoom);
                        issue.setUsesSpreadLayout(usesSpreadLayout);
                        issue.setAdSlotName(adSlotName);
                    }
                    else
                    {
                        if (name.equals("prerenderportraitsize_unzoomed"))
                        {
                            if (issue == null)
                            {
                                throw new XMLParsingException("No issue in '" + name + "' element.");
                            }
                            // The presence of the element alone marks portrait support; its
                            // content is not read. The landscape branch below works the same way.
                            issue.setSupportsPortrait(true);
                        }
                        else if (name.equals("prerenderlandscapesize_unzoomed"))
                        {
                            if (issue == null)
                            {
                                throw new XMLParsingException("No issue in '" + name + "' element.");
                            }
                            issue.setSupportsLandscape(true);
                        }
                        else if (name.equals("issuedescription"))
                        {
                            if (issue == null)
                            {
                                throw new XMLParsingException("No issue in '" + name + "' element.");
                            }
                            // parseText leaves the parser on the description's end tag, so the
                            // loop's next() continues after it.
                            issue.setTitle(parseText(parser));
                        }
                        else if (name.equals("longdescription"))
                        {
                            if (issue == null)
                            {
                                throw new XMLParsingException("No issue in '" + name + "' element.");
                            }
                            issue.setLongDescription(parseText(parser));
                        }
                        else if (name.equals("items"))
                        {
                            if (issue == null)
                            {
                                throw new XMLParsingException("No issue in '" + name + "' element.");
                            }
                            HashMap<String, AdInfo> adInfos = new HashMap<String, AdInfo>();
                            // Ads count as enabled only when the root carried richie_ad_slot_name;
                            // with ads enabled, parsePage drops pages marked
                            // replaceable_by_customized_ads.
                            boolean adsEnabled = (issue.getAdSlotName() != null);
                            // parseArticles consumes the whole items subtree and fills adInfos
                            // with every richie_ad it meets, keyed by tag.
                            ArrayList<Article> articles = parseArticles(parser, adInfos, adsEnabled);
                            for (Article article : articles)
                            {
                                article.setIssue(issue);
                            }
                            issue.setArticles(articles);
                            issue.setAdInfos(adInfos);
                        }
                        else if (name.equals("common_bitmap_store"))
                        {
                            String commonBitmapStorePath = parseText(parser);
                            commonBitmapStorePath = parseFilePath(commonBitmapStorePath);
                            issue.setCommonBitmapStorePath(commonBitmapStorePath);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("issue"))
                    {
                        break;
                    }
                    break;
            }
            event = parser.next();
        }

        // Using spread layout means that you can give a specific orientation for an Advertising page
        // When we have that information, we need to honor it always, while still allowing the other orientation as well
        // Following code does that
        if (issue != null && issue.usesSpreadLayout())
        {
            // Ad pages are the ones parseObject tagged through setAdID. Pages without a tag keep
            // exactly the orientations read from the XML, and pages with a tag gain a screen-sized
            // landscape orientation and a screen-sized portrait.
            for (Page page : issue.getPages())
            {
                if (page.getAdID() != null)
                {
                    if (!page.hasPageOrientationForOrientation(Orientation.LANDSCAPE))
                    {
                        // Create a landscape orientation
                        PageOrientation orientation = new PageOrientation();
                        orientation.setOrientation(Orientation.LANDSCAPE);
                        orientation.setPageSize(issue.getScreenLandscapeSize());
                        // The added landscape orientation gets an empty PageFileReference with no
                        // paths and no type set.
                        orientation.setPageFileReference(new PageFileReference());
                        page.setLandscapePageOrientation(orientation);
                    }

                    if (page.hasPageOrientationForOrientation(Orientation.PORTRAIT))
                    {
                        // Update portrait orientation size
                        page.getPortraitPageOrientation().setPageSize(issue.getScreenPortraitSize());
                    }
                }
            }

            // A side counts as supported only when every page of the spread has that orientation.
            // For example, two pages that both have portrait but only one of which has landscape
            // give portraitSupported true and landscapeSupported false, so the spread is forced to
            // portrait. A spread with no pages keeps both true and gets no forced orientation.
            for (Spread spread : issue.getSpreads())
            {
                boolean portraitSupported = true;
                boolean landscapeSupported = true;
                for (Page page : spread.getPages())
                {
                    portraitSupported = portraitSupported && page.hasPageOrientationForOrientation(Orientation.PORTRAIT);
                    landscapeSupported = landscapeSupported && page.hasPageOrientationForOrientation(Orientation.LANDSCAPE);
                }

                // Each spread must be showable in at least one orientation; a spread whose pages
                // share no orientation fails this assertion.
                Assertions.assertTrue(portraitSupported || landscapeSupported);

                // An orientation is forced only when exactly one side is supported; spreads
                // supporting both are left free.
                if (!portraitSupported || !landscapeSupported)
                {
                    // Spread can only work in certain orientation, set it
                    spread.setForcedPageOrientation(portraitSupported ? Orientation.PORTRAIT : Orientation.LANDSCAPE);
                }
            }
        }

        return issue;
    }

    private Date parseDate(String date)
    {
        if (date == null || date.length() == 0)
        {
            return null;
        }

        try
        {
            // Text that does not match the pattern, such as a time lacking the zone offset, raises
            // ParseException and yields null with a warning.
            return mDateFormat.parse(date);
        }
        catch (ParseException parseException)
        {
            Log.warn("Coulnd't parse date '" + date + "'.");
            return null;
        }
    }

    /**
     * Builds articles from the items subtree with two state variables. An item start opens
     * currentArticle and its page list, child elements fill the open article, and the item end
     * attaches the pages and appends the article. A nested item, or a child outside an item,
     * throws XMLParsingException. The items end returns the list with the parser left on that end
     * tag; reaching the document end first also throws.
     */
    private ArrayList<Article> parseArticles(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean adsEnabled) throws XmlPullParserException, IOException, XMLParsingException
    {
        parser.require(XmlPullParser.START_TAG, null, "items");

        ArrayList<Article> articles = new ArrayList<Article>();
        int event = parser.getEventType();
        Article currentArticle = null;
        ArrayList<Page> currentPages = null;

        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                {
                    String name = parser.getName();
                    if (name.equals("item"))
                    {
                        if (currentArticle != null)
                        {
                            throw new XMLParsingException("Current article is not null when starting a new one");
                        }
                        currentArticle = new Article();
                        // Default to true
                        currentArticle.setShowInToc(true);
                        currentPages = new ArrayList<Page>();
                    }
                    else if (name.equals("id"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        // The article id comes from the element text; an empty element gives "".
                        currentArticle.setID(parseText(parser));
                    }
                    else if (name.equals("id"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setID(parseText(parser));
                    }
                    else if (name.equals("guid"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setGuid(parseText(parser));
                    }
                    else if (name.equals("category"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        // The category text is stored as the article's kicker.
                        currentArticle.setKicker(parseText(parser));
                    }
                    else if (name.equals("title"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setTitle(parseText(parser));
                    }
                    else if (name.equals("description"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setShortDescription(parseText(parser));
                    }
                    else if (name.equals("author"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setAuthor(parseText(parser));
                    }
                    else if (name.equals("intent"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // Any intent that's not specified is default shown in toc
                        String intent = parseText(parser);
                        // Only the exact text "not_shown_in_toc" hides the article; for example,
                        // "shown" or an empty element keeps it in the table of contents.
                        boolean showInToc = intent == null || !intent.equals("not_shown_in_toc");
                        currentArticle.setShowInToc(showInToc);
                    }
                    else if (name.equals("spread_layout"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // Just set the default layout for anything else than "right"
                        String spreadLayout = parseText(parser);
                        // The comparison is exact and case-sensitive, so "Right" or an empty
                        // element falls back to DEFAULT.
                        if (spreadLayout != null && spreadLayout.equals("right"))
                        {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT);
                        }
                        else
                        {
                            currentArticle.setSpreadLayoutMode(Article.SpreadLayoutMode.DEFAULT);
                        }
                    }
                    else if (name.equals("author"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }
                        currentArticle.setAuthor(parseText(parser));
                    }
                    else if (name.equals("page"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element.");
                        }

                        // parsePage reads through the matching page end tag and returns with the
                        // parser on it. A null result means the page was dropped as a replaceable
                        // ad page, so it is neither linked nor added.
                        Page page = parsePage(parser, adInfos, adsEnabled);
                        if (page != null)
                        {
                            page.setArticle(currentArticle);
                            currentPages.add(page);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    String name = parser.getName();
                    if (name.equals("item"))
                    {
                        if (currentArticle == null)
                        {
                            throw new XMLParsingException("No article in '" + name + "' element end.");
                        }
                        // Pages are attached only at the item end tag, in the order they appeared
                        // in the document.
                        currentArticle.setPages(currentPages);
                        articles.add(currentArticle);
                        // Clearing both variables lets the next item pass the nested-article
                        // check.
                        currentArticle = null;
                        currentPages = null;
                    }
                    else if (name.equals("items"))
                    {
                        if (currentArticle != null)
                        {
                            throw new XMLParsingException("Article not null in '" + name + "' element end.");
                        }

                        // The parser stays on the items end tag, so parseIssueWithParser's next()
                        // continues after the list.
                        return articles;
                    }
                    break;
                }
            }
            event = parser.next();
        }
        throw new XMLParsingException("Unexpected articles parsing end reached");
    }

    /**
     * Builds one Page from its subtree; the first event handled is the page start tag itself,
     * whose attributes the "page" branch reads. verticalpage and horizontalpage open a current
     * orientation. File, object and thumbnail elements write into it until its end tag closes it.
     */
    private Page parsePage(XmlPullParser parser, HashMap<String, AdInfo> adInfos, boolean adsEnabled) throws XmlPullParserException, IOException, XMLParsingException
    {
        parser.require(XmlPullParser.START_TAG, null, "page");

        Page currentPage = new Page();

        int event = parser.getEventType();
        PageOrientation currentPageOrientation = null;

        // Read from the page start tag and used only at the page end tag, where together with
        // adsEnabled it decides whether the page is dropped.
        boolean pageIsReplaceable = false;

        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                {
                    String name = parser.getName();
                    // These guid and analytics_id values belong to the page; parsePage consumes
                    // the whole page subtree before parseArticles sees any later event, so they
                    // never reach the article branches.
                    if (name.equals("guid"))
                    {
                        currentPage.setGuid(parseText(parser));
                    }
                    else if (name.equals("analytics_id"))
                    {
                        currentPage.setAnalyticsID(parseText(parser));
                    }
                    else if (name.equals("page"))
                    {
                        // Parse the custom ads attribute
                        pageIsReplaceable = getBooleanAttribute(parser, "replaceable_by_customized_ads");

                        // Parse the no_ads_after attribute
                        boolean noAdsAfter = getBooleanAttribute(parser, "no_ads_after");
                        currentPage.setNoAdsAfter(noAdsAfter);
                    }
                    else if (name.equals("verticalpage"))
                    {
                        // getPageOrientation requires width and height on this element, so an
                        // orientation without a size throws.
                        currentPageOrientation = getPageOrientation(parser, Orientation.PORTRAIT);
                        currentPage.setPortraitPageOrientation(currentPageOrientation);
                    }
                    else if (name.equals("horizontalpage"))
                    {
                        currentPageOrientation = getPageOrientation(parser, Orientation.LANDSCAPE);
                        currentPage.setLandscapePageOrientation(currentPageOrientation);
                    }
                    else if (name.equals("ppreview"))
                    {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);
                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);
                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        pageFileReference.setFilePath(filePath);
                    }
                    else if (name.equals("content_data"))
                    {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        pageFileReference.setContentDataPath(filePath);
                    }
                    else if (name.equals("objects_positioned"))
                    {
                        if (currentPageOrientation == null)
                        {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }

                        // Each object inside is passed to parseObject, which may add HTML overlays
                        // to this orientation and ad records to adInfos.
                        parseObjectsPositioned(parser, currentPageOrientation, adInfos);
                    }
                    else if (name.equals("mdf"))
                    {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        pageFileReference.setMdfPath(filePath);
                    }
                    else if (name.equals("bitmap_store"))
                    {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        pageFileReference.setBitmapStorePath(filePath);
                    }
                    else if (name.equals("text_store"))
                    {
                        checkCurrentPageOrientationAtElement(currentPageOrientation, name);

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);

                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        pageFileReference.setTextStorePath(filePath);
                    }
                    else if (name.equals("thumbnail"))
                    {
                        if (currentPageOrientation == null)
                        {
                            throw new XMLParsingException("Current pageOrientation is null in '" + name + "' element");
                        }
                        // Size attributes are optional here and give a null size if either is
                        // missing, but present values must lie between 1 and 9999.
                        Size size = getSizeAttributes(parser, "width", "height");

                        String filePath = parseText(parser);
                        filePath = parseFilePath(filePath);
                        PageFileReference imageFileReference = new PageFileReference();
                        imageFileReference.setFilePath(filePath);

                        Thumbnail thumbnail = new Thumbnail();
                        thumbnail.setFileReference(imageFileReference);
                        thumbnail.setSize(size);

                        // Each thumbnail element replaces the orientation's thumbnail list with a
                        // one-element list, so when there are several only the last one remains;
                        // both processed flags are set to true.
                        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>(Arrays.asList(thumbnail));
                        currentPageOrientation.setThumbnails(thumbnails);
                        currentPageOrientation.setThumbnailsProcessed(true);
                        currentPageOrientation.setLargeImageProcessed(true);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    String name = parser.getName();
                    // At the end of an orientation its file type is settled. With no preview path,
                    // the type is MDF when an mdf path exists and UNKNOWN otherwise. With a
                    // preview path, the type follows its extension; for example, "pages/p1.jpg"
                    // yields "jpg" for typeFromFileExtension. Because currentPageFileReference
                    // creates a reference when absent, an orientation with no file elements still
                    // ends with an UNKNOWN reference.
                    if (name.equals("verticalpage") || name.equals("horizontalpage"))
                    {
                        PageFileReference pageFileReference = currentPageFileReference(currentPageOrientation);
                        String filePath = pageFileReference.getFilePath();
                        if (filePath == null)
                        {
                            if (pageFileReference.getMdfPath() != null)
                            {
                                pageFileReference.setType(PageFileReference.PageFileReferenceType.MDF);
                            }
                            else
                            {
                                pageFileReference.setType(PageFileReference.PageFileReferenceType.UNKNOWN);
                            }
                        }
                        else
                        {
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                            pageFileReference.setType(PageFileReference.typeFromFileExtension(fileExtension));
                        }

                        // Resetting to null makes file elements after this point throw and keeps
                        // the assertion at the page end true.
                        currentPageOrientation = null;
                    }
                    else if (name.equals("page"))
                    {
                        Assertions.assertTrue((currentPageOrientation == null));
                        // A page marked replaceable_by_customized_ads is returned as null only
                        // when the issue enables ads; otherwise it is kept like any other page.
                        if (pageIsReplaceable && adsEnabled)
                        {
                            return null;
                        }

                        return currentPage;
                    }
                    break;
                }
            }
            event = parser.next();
        }
        // Reaching the document end without a page end tag means the input stopped inside a page.
        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Shared guard for the file elements: throws when no verticalpage or horizontalpage is open.
     */
    private void checkCurrentPageOrientationAtElement(PageOrientation currentPageOrientation, String elementName) throws XMLParsingException
    {
        if (currentPageOrientation == null)
        {
            throw new XMLParsingException("Current pageOrientation is null in '" + elementName + "' element");
        }
    }

    /**
     * Walks the objects_positioned subtree and hands each object start tag to parseObject; other
     * elements are passed over. It returns with the parser on the objects_positioned end tag and
     * throws if the document ends first.
     */
    private void parseObjectsPositioned(XmlPullParser parser, PageOrientation currentPageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException
    {
        parser.require(XmlPullParser.START_TAG, null, "objects_positioned");

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("object"))
                    {
                        parseObject(parser, currentPageOrientation, adInfos);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("objects_positioned"))
                    {
                        return;
                    }
            }
            event = parser.next();
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Returns the orientation's file reference, creating and attaching an empty one on first use.
     * This way the preview, content data, mdf, bitmap store and text store paths of one
     * orientation share one object. pageOrientation must be non-null.
     */
    private PageFileReference currentPageFileReference(PageOrientation pageOrientation)
    {
        PageFileReference pageFileReference;
        if (pageOrientation.getPageFileReference() == null)
        {
            pageFileReference = new PageFileReference();
            pageOrientation.setPageFileReference(pageFileReference);
        }
        else
        {
            pageFileReference = pageOrientation.getPageFileReference();
        }
        return pageFileReference;
    }

    /**
     * Creates a PageOrientation from the current start tag. Its width and height must both be
     * present. original_width and original_height are optional, and the original size stays null
     * when either is missing.
     */
    @SuppressWarnings("PMD.UnnecessaryLocalBeforeReturn")
    private PageOrientation getPageOrientation(XmlPullParser parser, Orientation orientation) throws XMLParsingException
    {

        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);

        Size pageSize = getSizeAttributes(parser, "width", "height");
        if (pageSize == null)
        {
            throw new XMLParsingException("Page size cannot be null");
        }
        pageOrientation.setPageSize(pageSize);
        pageOrientation.setOriginalPageSize(getSizeAttributes(parser, "original_width", "original_height"));

        return pageOrientation;
    }

    /**
     * Reads two integer attributes of the current start tag as a Size and returns null if either
     * is absent. Non-numeric text throws NumberFormatException, and values outside 1 to 9999 throw
     * XMLParsingException. For example, width "1536" and height "2048" give that size, while a
     * width of "0" or "10000" is rejected.
     */
    private Size getSizeAttributes(final XmlPullParser parser, final String widthAttribute, final String heightAttribute) throws XMLParsingException
    {

        String widthString = parser.getAttributeValue(null, widthAttribute);
        String heightString = parser.getAttributeValue(null, heightAttribute);

        if (widthString == null || heightString == null)
        {
            return null;
        }

        int width = Integer.parseInt(widthString);
        int height = Integer.parseInt(heightString);
        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000)
        {
            throw new XMLParsingException("Invalid size");
        }

        return new Size(width, height);
    }

    /**
     * A missing attribute reads as false; otherwise parseBoolean's rules apply, so "1" and "true"
     * give true while "0" and "no" give false.
     */
    private boolean getBooleanAttribute(final XmlPullParser parser, final String attribute)
    {
        String booleanString = parser.getAttributeValue(null, attribute);
        return booleanString != null && parseBoolean(booleanString);
    }

    /**
     * Collects one object: its type, root path and intrinsic size are held in locals until the
     * object end tag. There an object of type htmloverlay becomes an HtmlOverlay on the
     * orientation; other types leave nothing but any ad record. The parser is left on the object
     * end tag.
     */
    private void parseObject(XmlPullParser parser, PageOrientation pageOrientation, HashMap<String, AdInfo> adInfos) throws XmlPullParserException, IOException, XMLParsingException
    {
        parser.require(XmlPullParser.START_TAG, null, "object");

        boolean isHtmlOverlay = false;
        String objectFilePath = null;
        Size intrinsicSize = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equals("type"))
                    {
                        String type = parseText(parser);
                        // parseText gives "" for an empty type element, so type is never null
                        // here.
                        if (type.equals("htmloverlay"))
                        {
                            isHtmlOverlay = true;
                        }
                    }
                    else if (name.equals("root"))
                    {
                        objectFilePath = parseText(parser);
                        objectFilePath = parseFilePath(objectFilePath);
                    }
                    else if (name.equals("intrinsic_size"))
                    {
                        // Unlike getSizeAttributes, both attributes are required here, and a
                        // missing one makes Integer.parseInt throw NumberFormatException.
                        String widthString = parser.getAttributeValue(null, "width");
                        String heightString = parser.getAttributeValue(null, "height");
                        int width = Integer.parseInt(widthString);
                        int height = Integer.parseInt(heightString);
                        if (width <= 0 || width >= 10000 || height <= 0 || height >= 10000)
                        {
                            throw new XMLParsingException("Invalid size");
                        }
                        intrinsicSize = new Size(width, height);
                    }
                    else if (name.equals("richie_ad"))
                    {
                        // This code is not designed to handle multiple ads per a page
                        String adID = parser.getAttributeValue(null, "tag");
                        String url = parser.getAttributeValue(null, "url");
                        String sizeString = parser.getAttributeValue(null, "size");
                        // A missing or non-numeric size makes Long.parseLong throw, and a
                        // malformed url makes new URL throw MalformedURLException. Both happen
                        // before the tag and size checks below.
                        long size = Long.parseLong(sizeString);

                        URL adUrl = new URL(url);
                        if (adID == null || adID.length() == 0 || size <= 0)
                        {
                            throw new XMLParsingException("Invalid '" + name + "' element, adID = '" + adID + "', url='" + url + "', size='" + sizeString + "'");
                        }
                        else
                        {
                            AdInfo adInfo = new AdInfo();
                            adInfo.setIdentifier(adID);
                            adInfo.setPackageURL(adUrl);
                            adInfo.setByteSize(size);
                            // Ad records are keyed by tag, so a repeated tag replaces the earlier
                            // AdInfo. The page reached through the orientation receives the tag,
                            // which the spread-layout pass in parseIssueWithParser later reads.
                            adInfos.put(adID, adInfo);
                            pageOrientation.getPage().setAdID(adID);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals("object"))
                    {
                        if (isHtmlOverlay)
                        {
                            HtmlOverlay htmlOverlay = new HtmlOverlay();
                            htmlOverlay.setFilePath(objectFilePath);
                            htmlOverlay.setIntrinsicSize(intrinsicSize);
                            ArrayList<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
                            // The overlay list is created on the first overlay; later overlays are
                            // appended to it.
                            if (htmlOverlays == null)
                            {
                                htmlOverlays = new ArrayList<HtmlOverlay>();
                            }
                            htmlOverlays.add(htmlOverlay);
                            pageOrientation.setHtmlOverlays(htmlOverlays);
                        }
                        return;
                    }
                    break;
            }
            event = parser.next();
        }

        throw new XMLParsingException("Unexpected page parsing end reached");
    }

    /**
     * Reads an element's text from its start tag by advancing one event. If that event is text,
     * the text is returned and nextTag moves to the end tag; if the element is empty, the parser
     * is already on its end tag and "" is returned. For example, a title element with text News
     * gives "News". The result is never null.
     */
    private String parseText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private String parseFilePath(String path) throws XmlPullParserException, IOException, XMLParsingException
    {
        String prefix = "file://";
        if (!path.startsWith(prefix))
        {
            return null;
        }
        return path.substring(prefix.length());
    }

    /**
     * Boolean.parseBoolean is checked first, so "true" in any letter case short-circuits to true.
     * Otherwise Integer.parseInt decides: "3" is true while "0" or "-1" is false. Text such as
     * "false" or "yes" throws in parseInt and is caught as false.
     */
    private boolean parseBoolean(String text)
    {
        if (text == null)
        {
            return false;
        }

        // You can have
        // True in case of "true" or a positive number
        // False in case of "false" / "0" or anything unrecognized
        boolean value = false;
        try
        {
            value = Boolean.parseBoolean(text) || Integer.parseInt(text) > 0;
        }
        catch (Exception e)
        {
            value = false;
        }
        return value;
    }

}
