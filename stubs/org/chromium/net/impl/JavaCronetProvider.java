// Stand-in for org.chromium.net:cronet-fallback (not served by a registry): a Cronet provider
// whose engine runs each UrlRequest over java.net.HttpURLConnection on a thread of its own and
// calls the UrlRequest.Callback on the caller's executor in Cronet's order: onRedirectReceived*,
// onResponseStarted, onReadCompleted*, then one of onSucceeded, onFailed or onCanceled.
// Public key pins, QUIC, caches and net logs are accepted and not used.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CallbackException;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new Builder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return "143.7445.0";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static final class Builder extends ICronetEngineBuilder {
        private String mUserAgent = System.getProperty("http.agent", "Cronet");

        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiration) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String path) { return this; }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            return System.getProperty("http.agent", "Cronet");
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(mUserAgent);
        }
    }

    static final class Engine extends ExperimentalCronetEngine {
        private final String mUserAgent;
        private final ExecutorService mNetworkExecutor = Executors.newCachedThreadPool();

        Engine(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(this, url, callback, executor);
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Bidirectional streams are not supported");
        }

        @Override public String getVersionString() { return "JavaCronetProvider/143.7445.0"; }
        @Override public void shutdown() { mNetworkExecutor.shutdown(); }
        @Override public void startNetLogToFile(String fileName, boolean logAll) { }
        @Override public void stopNetLog() { }
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            // Every protocol gives null here, so the factory handles no URL. Cronet's own factory
            // handles HTTP and HTTPS.
            return protocol -> null;
        }
    }

    static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Engine mEngine;
        private final String mUrl;
        private final UrlRequest.Callback mCallback;
        private final Executor mExecutor;
        private final List<Map.Entry<String, String>> mHeaders = new ArrayList<>();
        private String mMethod;
        private UploadDataProvider mUploadDataProvider;
        private boolean mDisableCache;

        RequestBuilder(Engine engine, String url, UrlRequest.Callback callback, Executor executor) {
            mEngine = engine;
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            mMethod = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
            mHeaders.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            mDisableCache = true;
            return this;
        }

        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
        /**
         * Priority is dropped here, while Cronet orders requests by it.
         */
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            // The executor is dropped. The provider is read on the network thread and its whole
            // body is gathered in memory before writing. Cronet calls the provider on this
            // executor and streams the upload.
            mUploadDataProvider = provider;
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            String method = mMethod != null ? mMethod : (mUploadDataProvider != null ? "POST" : "GET");
            return new Request(this, method);
        }
    }

    static final class Request extends ExperimentalUrlRequest {
        private final RequestBuilder mBuilder;
        private final String mMethod;
        private final List<String> mUrlChain = new ArrayList<>();
        private String mCurrentUrl;
        private HttpURLConnection mConnection;
        private InputStream mBody;
        private ResponseInfo mInfo;
        private boolean mStarted;
        private boolean mDone;
        private boolean mWaitingForRedirect;
        private String mPendingRedirect;

        Request(RequestBuilder builder, String method) {
            mBuilder = builder;
            mMethod = method;
            mCurrentUrl = builder.mUrl;
        }

        @Override
        public synchronized void start() {
            if (mStarted) throw new IllegalStateException("Request is already started.");
            mStarted = true;
            mBuilder.mEngine.mNetworkExecutor.execute(this::connect);
        }

        @Override
        public synchronized void followRedirect() {
            if (!mWaitingForRedirect) throw new IllegalStateException("No redirect to follow.");
            mWaitingForRedirect = false;
            mCurrentUrl = mPendingRedirect;
            mBuilder.mEngine.mNetworkExecutor.execute(this::connect);
        }

        @Override
        public void read(ByteBuffer buffer) {
            mBuilder.mEngine.mNetworkExecutor.execute(() -> readBody(buffer));
        }

        @Override
        public void cancel() {
            synchronized (this) {
                if (mDone || !mStarted) return;
                mDone = true;
            }
            closeConnection();
            final ResponseInfo info = mInfo;
            mBuilder.mExecutor.execute(() -> mBuilder.mCallback.onCanceled(this, info));
        }

        @Override
        public synchronized boolean isDone() {
            return mDone;
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            // Only IDLE or INVALID is reported, where Cronet reports the request's load state.
            listener.onStatus(isDone() ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE);
        }

        private void connect() {
            if (isDone()) return;
            mUrlChain.add(mCurrentUrl);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mCurrentUrl).openConnection();
                mConnection = connection;
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(!mBuilder.mDisableCache);
                connection.setRequestMethod(mMethod);
                connection.setRequestProperty("User-Agent", mBuilder.mEngine.mUserAgent);
                for (Map.Entry<String, String> header : mBuilder.mHeaders) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] upload = uploadBytes();
                if (upload != null) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(upload.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(upload);
                    }
                }
                int status = connection.getResponseCode();
                ResponseInfo info = new ResponseInfo(mCurrentUrl, new ArrayList<>(mUrlChain), status,
                        connection.getResponseMessage(), headersOf(connection));
                mInfo = info;
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    closeConnection();
                    synchronized (this) {
                        mPendingRedirect = new URL(new URL(mCurrentUrl), location).toString();
                        mWaitingForRedirect = true;
                    }
                    deliver(() -> mBuilder.mCallback.onRedirectReceived(this, info, location));
                    return;
                }
                mBody = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                deliver(() -> mBuilder.mCallback.onResponseStarted(this, info));
            } catch (IOException e) {
                fail(toNetworkException(e));
            }
        }

        private byte[] uploadBytes() throws IOException {
            UploadDataProvider provider = mBuilder.mUploadDataProvider;
            if (provider == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            final boolean[] finished = {false};
            final IOException[] error = {null};
            UploadDataSink sink = new UploadDataSink() {
                @Override public void onReadSucceeded(boolean finalChunk) {
                    buffer.flip();
                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                    bytes.write(chunk, 0, chunk.length);
                    buffer.clear();
                    if (finalChunk) finished[0] = true;
                }
                @Override public void onReadError(Exception e) { error[0] = new IOException(e); }
                @Override public void onRewindSucceeded() { }
                @Override public void onRewindError(Exception e) { error[0] = new IOException(e); }
            };
            long length = provider.getLength();
            while (!finished[0] && error[0] == null && (length < 0 || bytes.size() < length)) {
                provider.read(sink, buffer);
            }
            provider.close();
            if (error[0] != null) throw error[0];
            return bytes.toByteArray();
        }

        private void readBody(ByteBuffer buffer) {
            if (isDone()) return;
            try {
                InputStream body = mBody;
                byte[] chunk = new byte[buffer.remaining()];
                int read = body == null ? -1 : body.read(chunk);
                if (read < 0) {
                    synchronized (this) {
                        if (mDone) return;
                        mDone = true;
                    }
                    closeConnection();
                    final ResponseInfo info = mInfo;
                    mBuilder.mExecutor.execute(() -> mBuilder.mCallback.onSucceeded(this, info));
                    return;
                }
                buffer.put(chunk, 0, read);
                // Only body bytes are counted here, while Cronet's received byte count includes
                // headers.
                mInfo.mReceivedBytes += read;
                deliver(() -> mBuilder.mCallback.onReadCompleted(this, mInfo, buffer));
            } catch (IOException e) {
                fail(toNetworkException(e));
            }
        }

        private interface CallbackCall {
            void run() throws Exception;
        }

        /** Runs a non-final callback; an exception thrown by it fails the request. */
        private void deliver(CallbackCall call) {
            mBuilder.mExecutor.execute(() -> {
                if (isDone()) return;
                try {
                    call.run();
                } catch (Exception e) {
                    fail(new CallbackExceptionImpl(e));
                }
            });
        }

        private void fail(CronetException e) {
            synchronized (this) {
                if (mDone) return;
                mDone = true;
            }
            closeConnection();
            final ResponseInfo info = mInfo;
            mBuilder.mExecutor.execute(() -> mBuilder.mCallback.onFailed(this, info, e));
        }

        private void closeConnection() {
            HttpURLConnection connection = mConnection;
            if (connection != null) connection.disconnect();
        }

        private static Map<String, List<String>> headersOf(HttpURLConnection connection) {
            // Headers are kept sorted by name, ignoring case, and the status line with its null
            // key is dropped. So getAllHeadersAsList lists them by name, not in the order received
            // as Cronet does.
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) headers.put(header.getKey(), header.getValue());
            }
            return Collections.unmodifiableMap(headers);
        }

        private static NetworkException toNetworkException(IOException e) {
            int code;
            if (e instanceof UnknownHostException) {
                code = NetworkException.ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (e instanceof ConnectException) {
                code = NetworkException.ERROR_CONNECTION_REFUSED;
            } else if (e instanceof SocketTimeoutException) {
                code = NetworkException.ERROR_TIMED_OUT;
            } else {
                // Every other I/O failure, an SSLException among them, becomes
                // ERROR_CONNECTION_RESET and so counts as immediately retryable. Cronet reports
                // the network stack's own error code instead.
                code = NetworkException.ERROR_CONNECTION_RESET;
            }
            return new NetworkExceptionImpl(e, code);
        }
    }

    static final class ResponseInfo extends UrlResponseInfo {
        private final String mUrl;
        private final List<String> mUrlChain;
        private final int mStatus;
        private final String mStatusText;
        private final Map<String, List<String>> mHeaders;
        long mReceivedBytes;

        ResponseInfo(String url, List<String> urlChain, int status, String statusText, Map<String, List<String>> headers) {
            mUrl = url;
            mUrlChain = urlChain;
            mStatus = status;
            mStatusText = statusText != null ? statusText : "";
            mHeaders = headers;
        }

        @Override public String getUrl() { return mUrl; }
        @Override public List<String> getUrlChain() { return mUrlChain; }
        @Override public int getHttpStatusCode() { return mStatus; }
        @Override public String getHttpStatusText() { return mStatusText; }
        @Override public Map<String, List<String>> getAllHeaders() { return mHeaders; }
        /**
         * Always false and empty here, even where setUseCaches lets HttpURLConnection answer from
         * a cache. Cronet reports whether the response came from cache, the negotiated protocol
         * and any proxy used.
         */
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return ""; }
        @Override public String getProxyServer() { return ""; }
        @Override public long getReceivedByteCount() { return mReceivedBytes; }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            List<Map.Entry<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
                for (String value : header.getValue()) {
                    list.add(new AbstractMap.SimpleImmutableEntry<>(header.getKey(), value));
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo{" + mStatus + " " + mUrl + "}";
        }
    }

    static final class NetworkExceptionImpl extends NetworkException {
        private final int mErrorCode;

        NetworkExceptionImpl(IOException cause, int errorCode) {
            super("Exception in the network stack: " + cause, cause);
            mErrorCode = errorCode;
        }

        @Override public int getErrorCode() { return mErrorCode; }
        @Override public int getCronetInternalErrorCode() { return 0; }

        @Override
        public boolean immediatelyRetryable() {
            return mErrorCode == ERROR_CONNECTION_RESET || mErrorCode == ERROR_NETWORK_CHANGED;
        }
    }

    static final class CallbackExceptionImpl extends CallbackException {
        CallbackExceptionImpl(Exception cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }
}
