/*
 * The closed set of outcomes the link parser can produce, each carrying only what its handler
 * needs, with the None singleton for anything unrecognised. Only SectionFrontUrl is Parcelable, so
 * it alone can be written to a Parcel. It can also rebuild a full URL from its path and params.
 */
package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

sealed class UniversalLinkParserResult {
    class Article(val id: String) : UniversalLinkParserResult()
    class Edition(val id: String, val page: Int) : UniversalLinkParserResult()
    class SectionFront(val tabId: String) : UniversalLinkParserResult()
    class SectionFrontUrl(val path: String, val params: Map<String, Any>) : UniversalLinkParserResult(), Parcelable {

        /**
         * With a base, the path is appended to it without being re-encoded. With no base, the path
         * itself is parsed as the URI. Each param is then added as an encoded query parameter
         * using its toString, so a Double 2.0 appears as "2.0".
         */
        fun urlWithBase(baseUrl: String?): String {
            return if (baseUrl != null) {
                val uri: Uri = Uri.parse(baseUrl)
                uri.buildUpon().appendEncodedPath(path)
            } else {
                val uri: Uri = Uri.parse(path)
                uri.buildUpon()
            }.also { uriBuilder ->
                params.forEach {
                    uriBuilder.appendQueryParameter(it.key, it.value.toString())
                }
            }.build().toString()
        }

        override fun describeContents(): Int = 0

        /**
         * Writes the path, then the entry count, then each key and value in the map's iteration
         * order. createFromParcel reads them back in exactly this order.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(path)
            out.writeInt(params.size)
            for (keyValue in params) {
                out.writeString(keyValue.key)
                out.writeValue(keyValue.value)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SectionFrontUrl> = object : Parcelable.Creator<SectionFrontUrl> {
                override fun createFromParcel(parcel: Parcel) = SectionFrontUrl(
                    parcel.readString()!!,
                    LinkedHashMap<String, Any>().apply {
                        val size = parcel.readInt()
                        for (i in 0 until size) {
                            put(parcel.readString()!!, parcel.readValue(SectionFrontUrl::class.java.classLoader)!!)
                        }
                    }
                )
                override fun newArray(size: Int): Array<SectionFrontUrl?> = arrayOfNulls(size)
            }
        }
    }

    class SectionAsset(val name: String) : UniversalLinkParserResult()
    object None : UniversalLinkParserResult()
}
