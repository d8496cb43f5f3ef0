/*
 * Downloads the ad selector through a shared download queue, allowing only one download at a time.
 * It sends the SDK version header and, once an etag is known, If-None-Match. Only a successful 200
 * or 206 with a body reaches the listener and updates the stored etag. The listener must be set
 * before a download completes.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {

	private boolean mIsDownloading = false;
	private final URLDownload mAdSelectorDownload;
	private final IUrlDownloadQueue mDownloadQueue;
	private SlotAdSelectorDownloaderListener mListener;
	private String mEtag;

	public SlotAdSelectorDownloader(@NonNull IUrlDownloadQueue downloadQueue, @NonNull URLDownload adSelectorDownload) {
		this.mDownloadQueue = downloadQueue;

		this.mAdSelectorDownload = adSelectorDownload;
		this.mAdSelectorDownload.setCanTryResume(false);
		this.mAdSelectorDownload.setListener(this);
		this.mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
	}

	@Override
	public void download() {
		if (this.mIsDownloading) {
			return;
		}
		if (this.mEtag != null) {
			this.mAdSelectorDownload.setRequestHeader("If-None-Match", this.mEtag);
		}
		this.mDownloadQueue.queueDownload(this.mAdSelectorDownload);
		this.mIsDownloading = true;
	}

	@Override
	public void onCompletion(URLDownload download, boolean success, Exception error) {
		if (this.mListener == null) {
			throw new IllegalStateException("Listener has not been set");
		}

		this.mIsDownloading = false;
		boolean isOK = (download.getHttpStatusCode() == 200);
		boolean isPartialContent = (download.getHttpStatusCode() == 206);

		if (success && (isOK || isPartialContent)) {
			String adSelector = download.getResponseAsUTF8String();
			if (adSelector != null) {
				String etag = download.getEtag();
				// The listener gets the selector before the new etag is stored here.
				this.mListener.onAdSelectorDownloaded(adSelector, etag);
				setEtag(etag);
			}
		}
	}

	@Override
	public void setListener(@NonNull SlotAdSelectorDownloaderListener listener) {
		this.mListener = listener;
	}

	@Override
	public void setEtag(@Nullable String etag) {
		this.mEtag = etag;
	}

}
