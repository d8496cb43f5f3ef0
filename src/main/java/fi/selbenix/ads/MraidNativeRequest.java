/*
 * Builds a download from the payload, queues it and turns whatever comes back into the quoted
 * result string. The answer comes from the completion listener, except for an unusable URL, which
 * is answered at once on the calling thread.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes an HTTP request for an ad page: payload {url, method?, headers?, body?}. The callback gets
 * a JavaScript string literal holding the JSON {"status": code, "body": text}; status 0 means the
 * request could not be made. The callback runs on the main thread.
 */
class MraidNativeRequest {
    interface Callback {
        void onResult(String jsonString);
    }

    private final IUrlDownloadQueue mDownloadQueue;

    MraidNativeRequest(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    void handleNativeRequest(@NonNull JSONObject payload, @NonNull Callback callback) {
        URL url = URLDownload.getUrlFromString(payload.optString("url", null));
        if (url == null) {
            // Status 0 and a null body produce the quoted JSON {"status":0,"body":null}.
            callback.onResult(result(0, null));
            return;
        }
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);
        try {
            // An unknown method is only logged; the request still goes out without this call
            // having set a method.
            download.setRequestMethod(URLDownload.RequestMethod.fromString(payload.optString("method", "GET")));
        } catch (IllegalArgumentException e) {
            Log.warn("Unknown request method " + payload.optString("method"));
        }
        JSONObject headers = payload.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                String name = names.next();
                // Each key in headers becomes one request header, with its value turned into a
                // string.
                download.setRequestHeader(name, headers.optString(name));
            }
        }
        if (payload.has("body")) {
            download.setBytesToUpload(payload.optString("body").getBytes(StandardCharsets.UTF_8));
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, Exception exception) {
                // Status and body are read and passed on even when success is false, so the page
                // gets whatever status the download recorded.
                String result = result(download.getHttpStatusCode(), download.getResponseAsUTF8String());
                UiThreadExecutor.INSTANCE.execute(() -> callback.onResult(result));
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private static String result(int status, String body) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("body", body != null ? body : JSONObject.NULL);
        } catch (JSONException e) {
            Log.error(e);
        }
        // quote turns the JSON text into a JavaScript string literal, so the receiver gets a
        // string that it must parse again, not an object; for example, {"status":200,"body":"ok"}
        // becomes "{\"status\":200,\"body\":\"ok\"}".
        return JSONObject.quote(result.toString());
    }
}
