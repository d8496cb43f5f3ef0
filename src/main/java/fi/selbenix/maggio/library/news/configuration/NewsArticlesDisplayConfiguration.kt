/*
 * Holds the article browser and paymeter colours, the article counter flag, the close mode and web
 * view zoom setting, and passes them through Android parcels by hand. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order, or values land in the
 * wrong properties.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

import java.util.Locale

data class NewsArticlesDisplayConfiguration(
    val articleBrowserBackgroundColor: ColorGroup,
    val articleBrowserTintColor: ColorGroup,
    val articleBrowserForegroundColor: ColorGroup,
    val articleBrowserDividerColor: ColorGroup,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: ColorGroup,
    val paymeterTextColor: ColorGroup,
    val articleCloseModeRawValue: String,
    val allowWebViewUserZoom: Boolean
) : Parcelable {

    /**
     * Computed on each access by upper-casing the raw string with Locale.ROOT, so "abc" looks up
     * "ABC". A string with no matching constant makes valueOf throw IllegalArgumentException.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase(Locale.ROOT))

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in a fixed order that createFromParcel replays. Booleans are written as 1 or 0
     * because only an int goes into the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(articleBrowserBackgroundColor, flags)
        parcel.writeParcelable(articleBrowserTintColor, flags)
        parcel.writeParcelable(articleBrowserForegroundColor, flags)
        parcel.writeParcelable(articleBrowserDividerColor, flags)
        parcel.writeInt(if (showArticleCounter) 1 else 0)
        parcel.writeParcelable(paymeterBackgroundColor, flags)
        parcel.writeParcelable(paymeterTextColor, flags)
        parcel.writeString(articleCloseModeRawValue)
        parcel.writeInt(if (allowWebViewUserZoom) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        /**
         * Reads in the order writeToParcel wrote, using this class's loader to resolve ColorGroup.
         * Any nonzero int reads as true. The !! asserts turn a null colour or close-mode string
         * into a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            return NewsArticlesDisplayConfiguration(
                articleBrowserBackgroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserTintColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserForegroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleBrowserDividerColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                showArticleCounter = parcel.readInt() != 0,
                paymeterBackgroundColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                paymeterTextColor = parcel.readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!,
                articleCloseModeRawValue = parcel.readString()!!,
                allowWebViewUserZoom = parcel.readInt() != 0
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }

}
