/*
 * Immutable record of one ad from the selector's ad list.
 */
package fi.selbenix.ads

import java.net.URL

data class SlotAdInfo(val id: String,
                      val url: URL,
                      val byteSize: Long) {
}
