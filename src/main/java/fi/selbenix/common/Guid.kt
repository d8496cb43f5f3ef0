/*
 * Wraps an identifier string that is lowercased and NFKD-normalized on creation, so ids that
 * differ only in case compare equal. newGuid is the only builder and returns null for empty or
 * too-long input. equals and hashCode use the normalized text.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.KSerializer

@Parcelize
class Guid private constructor(private val string: String) : Parcelable, Serializable {
    // Properties

    val uuid: UUID?
        get() = try {
            // Parsed on every read. Text not in UUID form is passed to Log.warn and yields null,
            // so a valid Guid may have no UUID.
            UUID.fromString(string)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }

    // Lifecycle

    companion object {
        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) return null
            return Guid(normalizedString(string))
        }

        private fun isValidGuidString(s: String): Boolean {
            // Accepts lengths 1 to 999; the characters themselves are not checked.
            return s.isNotEmpty() && s.length < 1000
        }

        private fun normalizedString(s: String): String =
            Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFKD)

        fun serializer(): KSerializer<Guid> = GuidSerializer
    }

    // Operating

    override fun toString(): String {
        return string
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false
        if (string != other.string) return false
        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }
}
