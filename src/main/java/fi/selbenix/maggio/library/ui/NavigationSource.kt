/*
 * Describes where a navigation started, and is Parcelable so the value can be carried in a Bundle
 * or Intent. Two data classes each carry one nullable string, written with writeString and read
 * back with readString. Three singleton objects write a placeholder int. Their creators read that
 * int back and return the same instance, so a check such as `source == PushNotification` still
 * holds after unparcelling. The base toString gives each case a fixed snake_case label.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcel
import android.os.Parcelable

sealed class NavigationSource : Parcelable {

    data class SectionFront(val name: String?) : NavigationSource() {
        /**
         * Naming the companion CREATOR exposes it as a static CREATOR field to Java, which is
         * where Android looks for a Parcelable's creator. readString returns null when null was
         * written, so a null name survives the round trip.
         */
        companion object CREATOR : Parcelable.Creator<SectionFront> {
            override fun createFromParcel(parcel: Parcel): SectionFront {
                return SectionFront(parcel.readString())
            }

            override fun newArray(size: Int): Array<SectionFront?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(name)
        }
    }

    /**
     * Parcels the title the same way SectionFront parcels its name: one nullable string in, the
     * same string out.
     */
    data class Article(val title: String?) : NavigationSource() {
        companion object CREATOR : Parcelable.Creator<Article> {
            override fun createFromParcel(parcel: Parcel): Article {
                return Article(parcel.readString())
            }

            override fun newArray(size: Int): Array<Article?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(title)
        }
    }

    object PushNotification: NavigationSource() {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushNotification> {
            override fun createFromParcel(parcel: Parcel): PushNotification {
                // Reads the marker int only to move past it in the parcel. Its value is ignored
                // and the single instance is returned.
                parcel.readInt()
                return PushNotification
            }

            override fun newArray(size: Int): Array<PushNotification?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            // Writes a marker int that the matching createFromParcel reads and discards. The two
            // must stay paired so the parcel position stays aligned.
            out.writeInt(1)
        }
    }

    object UniversalLink: NavigationSource() {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UniversalLink> {
            override fun createFromParcel(parcel: Parcel): UniversalLink {
                parcel.readInt()
                return UniversalLink
            }

            override fun newArray(size: Int): Array<UniversalLink?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    object SectionMenu: NavigationSource() {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SectionMenu> {
            override fun createFromParcel(parcel: Parcel): SectionMenu {
                parcel.readInt()
                return SectionMenu
            }

            override fun newArray(size: Int): Array<SectionMenu?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(1)
        }
    }

    /**
     * The when is exhaustive over the sealed class, so it needs no else branch. The object cases
     * match by equality and the data-class cases match by type.
     */
    override fun toString(): String {
        return when (this) {
            is Article -> { "article" }
            is SectionFront -> { "section_front" }
            SectionMenu -> { "section_menu" }
            PushNotification -> { "push_notification" }
            UniversalLink -> { "universal_link" }
        }
    }
}
