/*
 * Holds one HTTP request and the state of its run. Request settings (URL, optional destination
 * file, method, headers, body, timeouts, retry and resume flags, listener, interceptor) are set
 * before queueing. Response fields (status, ETag, headers, range start, lengths, bytes) are
 * written while it runs. setQueue and setNetworkRequest link the queue and the Cronet request so
 * that cancel can reach both. reset clears only the run state and the request link, so the same
 * object can run again. Listener calls go through the notify methods, which do nothing when no
 * listener is set.
 */
package fi.selbenix.common.urldownload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP request, to memory or to a file, run by a URLDownloadQueue. The queue's network thread
 * fills in the response fields and calls the listener.
 */
public class URLDownload implements Cancelable {

    public enum RequestMethod {
        GET, POST, PUT, DELETE, HEAD;

        /** Matches the name in any letter case; an unknown name throws IllegalArgumentException. */
        public static RequestMethod fromString(String method) {
            // Locale.US keeps the upper-casing independent of the device locale; a null name
            // throws NullPointerException.
            return valueOf(method.toUpperCase(Locale.US));
        }
    }

    /** Decides from the response head whether the body is read at all. */
    public interface ResponseInterceptor {
        boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod, Map<String, String> responseHeaders);
    }

    /** Callbacks of one download; all but onCompletion are optional. */
    public abstract static class Listener {
        public void onStart(@NonNull URLDownload download) { }

        public void onReceivedResponse(@NonNull URLDownload download) { }

        public void onDownloadProgress(@NonNull URLDownload download) { }

        public abstract void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception);
    }

    /**
     * A null file marks a download to memory, whose body ends up in downloadedBytes.
     */
    private final URL mURL;
    private final File mDestinationFile;
    private final Map<String, String> mRequestHeaders = new HashMap<>();
    private RequestMethod mRequestMethod = RequestMethod.GET;
    private String mContentType;
    private byte[] mBytesToUpload;
    private long mConnectTimeout = 30000;
    private long mReadTimeout = 30000;
    private long mCallTimeout = 60000;
    private int mMaxRetryCount = -1;
    private boolean mCanTryResume = true;
    private Listener mListener;
    /**
     * The default interceptor accepts every response, so the body is read unless another
     * interceptor is set.
     */
    private ResponseInterceptor mResponseInterceptor = (status, method, headers) -> true;
    private URLDownloadQueue mQueue;
    private CancelableCronetRequest mNetworkRequest;
    /**
     * Volatile so that a cancel made on one thread is seen at once by the thread running the
     * request.
     */
    private volatile boolean mCanceled;

    private int mHttpStatusCode;
    private String mEtag;
    private Map<String, String> mResponseHeaders = new HashMap<>();
    /**
     * Offset at which this response's body starts within the whole resource; the total getters add
     * it to this response's lengths.
     */
    private long mRangeBeginValue;
    private long mExpectedContentLength;
    private long mReceivedLength;
    private byte[] mDownloadedBytes;

    /** Set when a range could not be satisfied, so the next retry checks for a complete file. */
    public boolean checkForFullFileInNextRetry;
    /** Set by the timeout handler when a timeout canceled the request. */
    public boolean didTimeout;

    public URLDownload(@NonNull URL url) {
        this(url, null);
    }

    public URLDownload(@NonNull URL url, @Nullable File destinationFile) {
        mURL = url;
        mDestinationFile = destinationFile;
    }

    /** Null when the string is not a valid URL. */
    @Nullable
    public static URL getUrlFromString(@Nullable String url) {
        // A null string gives null like a malformed one, but without a log line.
        if (url == null) return null;
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + url);
            return null;
        }
    }

    public URL getURL() {
        return mURL;
    }

    @Nullable
    public File getDestinationFile() {
        return mDestinationFile;
    }

    /** A null value removes the header. */
    public void setRequestHeader(@NonNull String name, @Nullable String value) {
        if (value == null) {
            mRequestHeaders.remove(name);
        } else {
            // Names are case sensitive keys, so "authorization" and "Authorization" would be kept
            // as two entries.
            mRequestHeaders.put(name, value);
        }
    }

    @Nullable
    public String getRequestHeader(@NonNull String name) {
        return mRequestHeaders.get(name);
    }

    /**
     * Returns the live map, not a copy, so changes through it reach the request.
     */
    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public void setBearerToken(@NonNull String token) {
        // Replaces any Authorization header already set, since the map holds one value per name.
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(@NonNull RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    /**
     * Enum names are already upper case, for example "POST", the form HTTP methods take.
     */
    public String requestMethodString() {
        return mRequestMethod.name();
    }

    @Nullable
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(@Nullable String contentType) {
        mContentType = contentType;
    }

    @Nullable
    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public void setBytesToUpload(@Nullable byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public long getConnectTimeout() {
        return mConnectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return mReadTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        mReadTimeout = readTimeout;
    }

    public long getCallTimeout() {
        return mCallTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        mCallTimeout = callTimeout;
    }

    /** A negative count means the retry handler's default. */
    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public void setResponseInterceptor(@NonNull ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    public CancelableCronetRequest getNetworkRequest() {
        return mNetworkRequest;
    }

    public void setNetworkRequest(CancelableCronetRequest networkRequest) {
        mNetworkRequest = networkRequest;
    }

    /**
     * Package-private, so only code in this package attaches a queue; cancel uses the link to drop
     * the download from it.
     */
    void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public boolean checkForFullFileInNextRetry() {
        return checkForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return didTimeout;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    @Nullable
    public String getEtag() {
        return mEtag;
    }

    public void setEtag(@Nullable String etag) {
        mEtag = etag;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    /** The length of the whole resource: the resumed part plus this response's body. */
    public long getExpectedTotalContentLength() {
        // For example, resuming at byte 1000 with an expected length of 500 gives 1500. Before any
        // response both terms are zero.
        return mRangeBeginValue + mExpectedContentLength;
    }

    public long getReceivedTotalLength() {
        // Progress over the whole resource: a range start of 1000 and 200 bytes received in this
        // response give 1200.
        return mRangeBeginValue + mReceivedLength;
    }

    @Nullable
    public byte[] getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public void setDownloadedBytes(@Nullable byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    @Nullable
    public String getResponseAsUTF8String() {
        // Always decodes as UTF-8, whatever charset the response declares; invalid sequences
        // become replacement characters.
        return mDownloadedBytes != null ? new String(mDownloadedBytes, StandardCharsets.UTF_8) : null;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /** Stops the running request, if any, and drops the download from its queue; no listener call follows. */
    @Override
    public void cancel() {
        // The flag is set first, so any code that checks isCanceled during the steps below already
        // sees it.
        mCanceled = true;
        // Read into a local so that a concurrent reset, which sets the field to null, cannot null
        // it between check and call.
        CancelableCronetRequest request = mNetworkRequest;
        // Both steps are skipped when no request or queue is attached yet, so cancelling before
        // queueing only sets the flag.
        if (request != null) {
            request.cancel();
        }
        URLDownloadQueue queue = mQueue;
        if (queue != null) {
            queue.cancelDownload(this);
        }
    }

    /** Clears the state of an earlier run, so the download can be queued again. */
    void reset() {
        // Headers, method, body, timeouts, listener, interceptor and the queue link survive; only
        // what a run produced is cleared.
        mCanceled = false;
        didTimeout = false;
        checkForFullFileInNextRetry = false;
        mHttpStatusCode = 0;
        mEtag = null;
        // A new map rather than clear(), so a map handed out earlier by getResponseHeaders keeps
        // the previous run's headers.
        mResponseHeaders = new HashMap<>();
        mRangeBeginValue = 0;
        mExpectedContentLength = 0;
        mReceivedLength = 0;
        mDownloadedBytes = null;
        mNetworkRequest = null;
    }

    void onProgressUpdate(long receivedBytes, long contentLength) {
        // The count covers this response only; getReceivedTotalLength adds the range start for the
        // listener.
        mReceivedLength = receivedBytes;
        // Each notify method copies the listener to a local first, so a concurrent
        // setListener(null) cannot null it between check and call.
        Listener listener = mListener;
        if (listener != null) listener.onDownloadProgress(this);
    }

    void notifyListenerOnStart() {
        Listener listener = mListener;
        if (listener != null) listener.onStart(this);
    }

    void notifyListenerOnReceivedResponse() {
        Listener listener = mListener;
        if (listener != null) listener.onReceivedResponse(this);
    }

    /**
     * onCompletion is the one abstract callback, so every listener handles this call; success and
     * exception pass through unchanged.
     */
    void notifyListenerOnDownloadComplete(boolean success, @Nullable Exception exception) {
        Listener listener = mListener;
        if (listener != null) listener.onCompletion(this, success, exception);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows only the method and URL, leaving out headers and body.
        return "URLDownload{" + mRequestMethod + " " + mURL + "}";
    }
}
