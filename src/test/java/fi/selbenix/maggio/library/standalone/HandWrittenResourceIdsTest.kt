/*
 * Checks that ids hard-coded in hand-written R classes for the common, editions and maggio
 * packages point at the resources they are named after. Each id is given to the application's
 * Resources to get its entry name or value. For the maggio R, every nested type is walked by
 * reflection, so a newly added id is checked without editing the test.
 */
package fi.selbenix.maggio.library.standalone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The hand-written R classes hard-code ids: each must reach the resource its name says. */
@RunWith(RobolectricTestRunner::class)
class HandWrittenResourceIdsTest {
    private val resources = RuntimeEnvironment.getApplication().resources

    @Test
    fun commonIdsResolve() {
        assertEquals("richie_tab_fragment", resources.getResourceEntryName(fi.selbenix.common.R.layout.richie_tab_fragment))
        assertEquals("tab_fragment_container", resources.getResourceEntryName(fi.selbenix.common.R.id.tab_fragment_container))
        // This id is checked by its string value, "phone", rather than by its entry name.
        assertEquals("phone", resources.getString(fi.selbenix.common.R.string.richiecommon_device_type))
        assertEquals(
            "richieCommonCustomTabToolbarColor",
            resources.getResourceEntryName(fi.selbenix.common.R.color.richieCommonCustomTabToolbarColor),
        )
    }

    @Test
    fun editionsIdsResolve() {
        assertEquals(
            "ui_error_generic_issue_open_error",
            resources.getResourceEntryName(fi.selbenix.editions.R.string.ui_error_generic_issue_open_error),
        )
    }

    @Test
    fun maggioIdsResolve() {
        // classes returns the public member classes of R, one per resource type, such as bool.
        val r = fi.selbenix.maggio.R::class.java.classes
        assertTrue(r.isNotEmpty())
        for (type in r) {
            for (field in type.fields) {
                // getInt(null) reads the static field. The field name must equal the entry name
                // that its id resolves to.
                assertEquals(field.name, resources.getResourceEntryName(field.getInt(null)))
            }
        }
        // Besides resolving, this bool must hold true in the test resources.
        assertTrue(resources.getBoolean(fi.selbenix.maggio.R.bool.fullWidthTocView))
    }
}
