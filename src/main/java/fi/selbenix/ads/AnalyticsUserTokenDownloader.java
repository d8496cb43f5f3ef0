/*
 * Guards the request with mDownloading under the instance lock, so calls made while a request runs
 * return without starting another or calling the listener. The listener must be set before
 * fetchUserToken, because every outcome, including an invalid URL, is reported to it. The flag is
 * cleared before the listener is called, so the listener may start the next request.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the analytics server for a new user token: a POST whose JSON answer holds it under "token".
 * One request runs at a time; its outcome goes to the token listener.
 */
class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final String mTokenUrl;
    private final AppdataNetworking mNetworking;
    private TokenListener mListener;
    private boolean mDownloading;

    AnalyticsUserTokenDownloader(@NonNull String tokenUrl, @NonNull AppdataNetworking networking) {
        mTokenUrl = tokenUrl;
        mNetworking = networking;
    }

    @Override
    public void setTokenListener(@NonNull TokenListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void fetchUserToken() {
        // A second call while a request runs is ignored; its caller hears only the outcome of the
        // running request.
        if (mDownloading) {
            return;
        }
        URL url = URLDownload.getUrlFromString(mTokenUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            // Reported at once on the calling thread while the lock is still held; mDownloading
            // stays false.
            mListener.onFailedTokenDownload();
            return;
        }
        mDownloading = true;
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        download.setBytesToUpload("{}".getBytes(StandardCharsets.UTF_8));
        download.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                String token = null;
                String response = download.getResponseAsUTF8String();
                // Only status 200 exactly is accepted; other 2xx answers count as failures.
                if (success && download.getHttpStatusCode() == 200 && response != null) {
                    try {
                        // The null fallback gives null when token is missing; a body that is not
                        // JSON lands in the catch and also leaves token null.
                        token = new JSONObject(response).optString("token", null);
                    } catch (JSONException e) {
                        Log.error("Bad token response", e);
                    }
                }
                synchronized (AnalyticsUserTokenDownloader.this) {
                    mDownloading = false;
                }
                // An empty token counts as a failure, the same as a missing one.
                if (token != null && !token.isEmpty()) {
                    mListener.onReceivedToken(token);
                } else {
                    Log.warn("User token download failed: " + download.getHttpStatusCode());
                    mListener.onFailedTokenDownload();
                }
            }
        });
        mNetworking.queueDownload(download);
    }
}
