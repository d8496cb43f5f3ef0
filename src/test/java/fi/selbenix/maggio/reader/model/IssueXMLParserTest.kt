/*
 * Parses issue XML built from string templates and checks the resulting issue. It covers the
 * issue's attributes, the flat page list with its indexes, which articles show in the table of
 * contents, a page's portrait file references and how pages group into spreads. The second test
 * adds an ad slot name, which drops the page marked replaceable. It also shows that an
 * unacceptable zoom factor makes parse return null.
 */
package fi.selbenix.maggio.reader.model

import fi.selbenix.common.Orientation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IssueXMLParserTest {

    /**
     * Each page gets a 600×800 portrait image with a thumbnail and an 800×600 landscape image.
     * extra goes into the page tag, and the ad page uses it for its replaceable attribute.
     */
    private fun page(n: Int, extra: String = "") = """
        <page$extra><guid>p$n</guid>
          <verticalpage width="600" height="800"><ppreview>file://pages/$n.png</ppreview>
            <thumbnail width="60" height="80">file://thumbs/$n.png</thumbnail></verticalpage>
          <horizontalpage width="800" height="600"><ppreview>file://pages/$n-l.jpg</ppreview></horizontalpage>
        </page>"""

    private fun xml(adSlot: String = "") = """<?xml version="1.0" encoding="utf-8"?>
        <issue guid="ed-1" use_spreads="1" zoom_enabled="true" maximum_zoom_factor="3.0" metadata_version="2"
               package_version="2" published_date="2024-06-01 06:00:00 +0300" product_name="Daily"$adSlot>
          <issuedescription>Monday</issuedescription>
          <prerenderportraitsize_unzoomed/>
          <items>
            <item><title>Front page</title>${page(1)}</item>
            <item><title>Ad</title><intent>not_shown_in_toc</intent>${page(2, " replaceable_by_customized_ads=\"1\"")}</item>
            <item><title>Sports</title><category>Games</category><spread_layout>right</spread_layout>${page(3)}${page(4)}</item>
          </items>
        </issue>"""

    @Test
    fun anEditionBecomesItsPagesSpreadsAndTableOfContents() {
        val issue = IssueXMLParser().parse(xml().byteInputStream())

        assertEquals("ed-1", issue.guid)
        assertEquals("Monday", issue.title)
        assertEquals(3.0f, issue.maximumZoomFactor)
        assertEquals(true, issue.supportsPortrait() && !issue.supportsLandscape() && issue.usesSpreadLayout())
        assertEquals(listOf("p1", "p2", "p3", "p4"), issue.pages.map { it.guid })
        assertEquals(listOf(0, 1, 2, 3), issue.pages.map { it.indexInIssue })
        // Only the ad item, whose intent is not_shown_in_toc, is hidden from the table of
        // contents.
        assertEquals(listOf(false, true, false), issue.articles.map { !it.isShownInToc })
        assertEquals("Games", issue.articles[2].kicker)
        val portrait = issue.pages[0].getPageOrientation(Orientation.PORTRAIT)
        assertEquals(Size(600, 800), portrait.pageSize)
        assertEquals("pages/1.png", portrait.pageFileReference.filePath)
        assertEquals(PageFileReference.PageFileReferenceType.IMAGE, portrait.pageFileReference.type)
        assertEquals("thumbs/1.png", portrait.thumbnails[0].fileReference.filePath)
        // Here p2 and p3 share a spread. In the ad-slot case below, p2 is gone and p3 stands
        // alone.
        assertEquals(listOf(listOf("p1"), listOf("p2", "p3"), listOf("p4")), issue.spreads.map { s -> s.pages.map { it.guid } })
    }

    @Test
    fun replaceablePagesGiveWayToSlotAdsAndBadAttributesGiveNoIssue() {
        val issue = IssueXMLParser().parse(xml(" richie_ad_slot_name=\"slot\"").byteInputStream())
        assertEquals(listOf("p1", "p3", "p4"), issue.pages.map { it.guid })
        // With no left page open, the item that starts on the right stands alone.
        assertEquals(listOf(listOf("p1"), listOf("p3"), listOf("p4")), issue.spreads.map { s -> s.pages.map { it.guid } })

        // 3.0 is accepted above, while 11 makes the whole parse give null.
        assertNull(IssueXMLParser().parse(xml().replace("maximum_zoom_factor=\"3.0\"", "maximum_zoom_factor=\"11\"").byteInputStream()))
    }
}
