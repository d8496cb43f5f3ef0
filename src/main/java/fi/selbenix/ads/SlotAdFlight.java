/*
 * Pairs an ad with the slot it was chosen for. invalidate() runs the callback, which reports the
 * ad as not displayed, unless setUsedInAdView() was called first.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

public final class SlotAdFlight {

	private final Ad mAd;
	private final String mSlotName;
	private boolean mUsedInAdView;
	private final Runnable mInvalidateCallback;

	public SlotAdFlight(@NonNull Ad ad, @NonNull String slotName, @NonNull Runnable invalidateCallback) {
		mAd = ad;
		mSlotName = slotName;
		mInvalidateCallback = invalidateCallback;
	}

	@NonNull
	public Ad getAd() {
		return mAd;
	}

	@NonNull
	public String getSlotName() {
		return mSlotName;
	}

	public void invalidate() {
		if (mUsedInAdView) return;
		mInvalidateCallback.run();
	}

	public void setUsedInAdView() {
		mUsedInAdView = true;
	}
}
