/*
 * Manages the ad selector that picks ads for named slots. It starts with a placeholder selector
 * and loads a cached selector from SlotAdFiles. If one is cached, it builds the selector, applies
 * saved state, hands the ad list over for download or enabling, and saves state. If none is
 * cached, it downloads. A downloaded selector is cached, replaces the current one once it parses,
 * and gets state reapplied. Queued ad downloads are tracked until each loads or fails, then
 * onAllAdsComplete fires. nextFlightForSlot turns selector JSON into a SlotAdFlight, and display
 * results flow back into the selector.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

	/* package */ class SlotAdManager implements SlotAdSelectorDownloaderListener {

		public interface Listener {
			void onAdSelectorInjected();
			void onAllAdsComplete();
		}
		/**
		 * Identifiers queued for download by processAdList and removed by load or failure events
		 * for the slot container.
		 */
		private final Set<String> mDownloadingSlotAds = new HashSet<>();
		private final AdManagerInternal mAdManagerInternal;
		private final AdLoading mAdLoading;
		private final File mSlotAdContainer;
		private final ISlotAdSelectorDownloader mAdSelectorDownloader;
		private final SlotAdFiles mSlotAdFiles;
		private final Listener mListener;
		private final ReadWriteKeyValueStore mGlobalParameters;
		/**
		 * Starts as a PreInitSlotAdSelector so calls made before a selector is parsed still have
		 * an object to use.
		 */
		private ISlotAdSelector mSlotAdSelector;
		private boolean mIsDownloadingAds;

		public SlotAdManager(@NonNull SlotAdFiles slotAdFiles, @NonNull ISlotAdSelectorDownloader slotAdSelectorDownloader, @NonNull File slotAdContainer, @NonNull AdManagerInternal adManagerInternal, @NonNull AdLoading adLoading, @NonNull AdManagerListening adManagerListening, @NonNull ReadWriteKeyValueStore globalParameters, @NonNull Listener listener) {
			this.mAdManagerInternal = adManagerInternal;
			this.mAdLoading = adLoading;
			this.mSlotAdContainer = slotAdContainer;
			this.mGlobalParameters = globalParameters;
			this.mListener = listener;
			this.mSlotAdFiles = slotAdFiles;

			mSlotAdSelector = new PreInitSlotAdSelector();
			this.mAdSelectorDownloader = slotAdSelectorDownloader;
			// Set before loadAdSelector, which may call refresh(); the downloader's onCompletion
			// throws if no listener is set.
			slotAdSelectorDownloader.setListener(this);
			addPersistentListener(slotAdContainer, adManagerListening);
			loadAdSelector();
		}

		/**
		 * Events for ads in other containers are ignored. A loaded ad is enabled before it leaves
		 * the download set, so it is enabled by the time onAllAdsComplete fires.
		 */
		private void addPersistentListener(File slotAdContainer, AdManagerListening adManagerListening) {
			adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
				@Override public void onLoadFailed(@NonNull String adIdentifier, @NonNull File container) {
					if (slotAdContainer.equals(container)) {
						updateDownloadingSlotAds(adIdentifier);
					}
				}

				@Override public void onLoaded(@NonNull String adIdentifier, @NonNull File container) {
					if (slotAdContainer.equals(container)) {
						mSlotAdSelector.enableAd(adIdentifier);
						updateDownloadingSlotAds(adIdentifier);
					}
				}
			});
		}

		private @Nullable SlotAdFlight createSlotAdFlight(@Nullable Ad ad, @Nullable String slotName) {
			if (ad == null || slotName == null) {
				return null;
			}
			// Invalidating the flight reports the ad as not displayed for this slot.
			Runnable invalidateCallback = () -> onFlightInvalidated(ad, slotName);
			return new SlotAdFlight(ad, slotName, invalidateCallback);
		}

		void onFlightInvalidated(@NonNull Ad ad, @NonNull String slotName) {
			onAdDidNotDisplay(ad, slotName);
		}

		/**
		 * If parsing fails, the current selector is kept, but state is still loaded and the etag
		 * stored. The etag makes the next download conditional. A null selector means nothing is
		 * cached, so a download starts.
		 */
		void onAdSelectorLoaded(@Nullable String adSelector, @Nullable String etag) {
			if (adSelector != null) {
				try {
					mSlotAdSelector = new SlotAdSelector(adSelector, mGlobalParameters);
				} catch (Exception e) {
					Log.error(e);
				}
				loadState(this::saveState);
				mAdSelectorDownloader.setEtag(etag);
			} else {
				refresh();
			}

		}

		/**
		 * State is applied before the ad list is read so the list reflects it. stateInvalidation
		 * runs last; it is saveState after a cached load and null after a download.
		 */
		private void onStateLoaded(@Nullable Runnable stateInvalidation, @Nullable String state) {
			if (state != null) {
				mSlotAdSelector.setState(state);
			}
			List<SlotAdInfo> adInfoList = mSlotAdSelector.getAdList();
			if (adInfoList != null) {
				processAdList(adInfoList);
			}
			if (stateInvalidation != null) {
				stateInvalidation.run();
			}
		}

		private void loadAdSelector() {
			mSlotAdFiles.loadAdSelector(this::onAdSelectorLoaded);
		}

		private void loadState(@Nullable Runnable stateInvalidation) {
			mSlotAdFiles.loadState(state -> onStateLoaded(stateInvalidation, state));
		}

		private @Nullable SlotAdFlight processAdJson(@NonNull String adJson, @NonNull String slotName) {
			// The processing result may carry new selector state, which is saved even when no ad
			// comes back.
			SlotAdJsonProcessor.AdProcessingResult adProcessingResult = SlotAdJsonProcessor.processAd(adJson, mAdLoading, mSlotAdContainer);
			String state = adProcessingResult.state;
			if (state != null) {
				mSlotAdFiles.saveState(state);
			}
			Ad ad = adProcessingResult.ad;
			if (ad != null) {
				return createSlotAdFlight(ad, slotName);
			} else {
				return null;
			}
		}

		/**
		 * onAdSelectorInjected fires after the list is handed over, even when no download was
		 * queued.
		 */
		private void processAdList(@NonNull List<SlotAdInfo> adInfoList) {
			SlotAdJsonProcessor.processAdList(adInfoList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
				@Override
				public void onDownloadAd(@NonNull String identifier) {
					mDownloadingSlotAds.add(identifier);
					mIsDownloadingAds = true;
				}

				@Override
				public void onEnableAd(@NonNull String identifier) {
					mSlotAdSelector.enableAd(identifier);
				}
			});

			mListener.onAdSelectorInjected();
		}

		private void saveState() {
			String state = mSlotAdSelector.getState();
			if (state != null) {
				mSlotAdFiles.saveState(state);
			}
		}

		/**
		 * Only tracked identifiers count, and a failure counts as done. For example, with "a" and
		 * "b" queued, loading "a" leaves one; when "b" fails the set empties, the flag clears and
		 * onAllAdsComplete fires.
		 */
		private void updateDownloadingSlotAds(@NonNull String adIdentifier) {
			if (mDownloadingSlotAds.contains(adIdentifier)) {
				mDownloadingSlotAds.remove(adIdentifier);
				if (mDownloadingSlotAds.size() == 0) {
					mIsDownloadingAds = false;
					mListener.onAllAdsComplete();
				}
			}
		}

		public boolean isDownloadingAds() {
			return mIsDownloadingAds;
		}

		public @Nullable SlotAdFlight nextFlightForSlot(@NonNull String slotName) {
			String adJson = mSlotAdSelector.getAd(slotName);
			if (adJson != null) {
				return processAdJson(adJson, slotName);
			} else {
				return null;
			}
		}

		/**
		 * A display is persisted right away; onAdDidNotDisplay only updates the selector in
		 * memory.
		 */
		public void onAdDidDisplay(@NonNull Ad ad, @NonNull String slotName) {
			mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slotName);
			saveState();
		}

		public void onAdDidNotDisplay(@NonNull Ad ad, @NonNull String slotName) {
			mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slotName);
		}

		@Override
		public void onAdSelectorDownloaded(@NonNull String adSelector, @NonNull String etag) {
			mSlotAdFiles.saveAdSelector(adSelector, etag);

			SlotAdSelector slotAdSelector = null;
			try {
				slotAdSelector = new SlotAdSelector(adSelector, mGlobalParameters);
			} catch (Exception e) {
				Log.error(e);
			}

			if (slotAdSelector != null) {
				mSlotAdSelector.release();
				mSlotAdSelector = slotAdSelector;
			}

			loadState(null);
		}

		/**
		 * The downloader ignores this while a download is already in flight.
		 */
		public void refresh() {
			mAdSelectorDownloader.download();
		}
	}
