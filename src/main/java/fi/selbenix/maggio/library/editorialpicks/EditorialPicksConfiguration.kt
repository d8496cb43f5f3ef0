/*
 * Lets a URL travel inside a Parcel by writing its string form and rebuilding a URL from that
 * string on read.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

data class EditorialPicksConfiguration(val url: URL) : Parcelable {
	/**
	 * Reads the single string that writeToParcel wrote. URL throws MalformedURLException if that
	 * string does not parse.
	 */
	constructor(parcel: Parcel) : this(
		URL(parcel.readString())
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(url.toString())
	}

	override fun describeContents(): Int = 0

	/**
	 * The companion is named CREATOR so Android finds the static Parcelable creator field it
	 * requires.
	 */
	companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
		override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration =
			EditorialPicksConfiguration(parcel)

		override fun newArray(size: Int): Array<EditorialPicksConfiguration?> = arrayOfNulls(size)
	}
}
