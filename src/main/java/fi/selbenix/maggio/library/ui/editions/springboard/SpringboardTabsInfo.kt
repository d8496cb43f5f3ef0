/*
 * Wraps the springboard tab list so it can be stored in a Bundle as a Serializable.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.maggio.library.ui.SpringboardTab
import java.io.Serializable

internal data class SpringboardTabsInfo(val productTags: List<SpringboardTab>) : Serializable
