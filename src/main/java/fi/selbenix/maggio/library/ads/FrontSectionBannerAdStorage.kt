package fi.selbenix.maggio.library.ads

import java.util.UUID

// Maintains a mapping between a banner ad and its ad view.
public class FrontSectionBannerAdStorage {

    /**
     * All access is under the storage lock since callers may use it from several threads.
     */
    private val bannerAdViews: MutableMap<UUID, BannerAdView> = mutableMapOf()

    public fun clear() {
        synchronized(this) {
            bannerAdViews.clear()
        }
    }

    public fun get(adID: UUID): BannerAdView? {
        synchronized(this) {
            return bannerAdViews[adID]
        }
    }

    public fun getValues(): Collection<BannerAdView> {
        synchronized(this) {
            // Returns a copy of the values taken under the lock, so it can be iterated after the lock
            // is released.
            return bannerAdViews.values.toList()
        }
    }

    public fun set(adID: UUID, ad: BannerAdView) {
        synchronized(this) {
            bannerAdViews[adID] = ad
        }
    }
}
