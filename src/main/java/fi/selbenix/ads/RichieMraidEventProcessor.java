/*
 * Handles events sent from ad web content. Each event's parameter string is parsed as a JSON
 * object, the ad identifier is added, and any "payload" object is pulled out. The event name then
 * selects a handler that logs analytics, opens a URL, plays a video, reads or writes global
 * persisted parameters, shows a toast, forwards a native request or notifies the app.
 * Collaborators other than the analytics processor, parameter store and native request are
 * attached through setters after construction, so each may still be null when an event arrives.
 * Replies go back as JavaScript call strings through CallbackHandler, matched by the event's
 * integer "requestIdentifier".
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor {

	/**
	 * Default notificationType for analytics events that lack one; it holds the same string as
	 * RICHIE_MRAID_ANALYTICS, the event name the switch dispatches on.
	 */
	static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";
	/**
	 * notificationType written into the analytics data of every URL open that reaches analytics.
	 */
	static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
	static final String NOTIFICATION_TYPE_KEY = "notificationType";
	static final String PAYLOAD_KEY =  "payload";
	static final String URL_KEY =  "url";
	private static final String DATA_KEY = "data";
	static final String DURATION_KEY = "duration";
	static final String IMPRESSION_KEY = "impression";
	static final String SUBMIT_FORM_EVENT_KEY = "form";
	static final String TARGET_KEY = "target";

	/**
	 * A payload target equal to this string skips the UrlInterceptor check.
	 */
	private static final String BROWSER_TARGET = "browser";

	private static final String RICHIE_SUBMIT_FORM_ACTION = "richie.submitForm";
	private static final String RICHIE_GET_GLOBAL_PERSISTED_PARAMETER = "richie.getGlobalPersistedParameter";
	private static final String RICHIE_SET_GLOBAL_PERSISTED_PARAMETER = "richie.setGlobalPersistedParameter";
	private static final String RICHIE_SHOW_TOAST = "richie.showToast";
	private static final String RICHIE_NATIVE_REQUEST = "richie.nativeRequest";
	private static final String RICHIE_DISABLE_SWIPING_IN_CONTAINER = "richie.disableSwipingInContainer";
	private static final String RICHIE_MRAID_ANALYTICS = "richie.analyticsevent";
	private static final String RICHIE_OPENSIGNIN = "richie.openSignIn";
	private static final String RICHIE_CLOSE = "richie.close";
	private static final String RICHIE_ENABLE_SWIPING_IN_CONTAINER = "richie.enableSwipingInContainer";
	private static final String RICHIE_MRAID_PLAYVIDEO = "mraid.playVideo";
	private static final String RICHIE_SET_CONSENT = "richie.setConsent";
	private static final String RICHIE_MRAID_OPEN = "mraid.open";

	/**
	 * Null when no analytics logger was given, in which case sendEventToAnalytics drops every
	 * event.
	 */
	private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
	/**
	 * Needed by the get-parameter and native-request events; while null, both events are ignored.
	 */
	private CallbackHandler mCallbackHandler;
	/**
	 * Close and consent events call this without a null check, so setAppEvents must come before
	 * those events arrive.
	 */
	private AppEvents mAppEvents;
	private ToastPresenter mToastPresenter;

	private final KeyValueStore mGlobalParametersStore;
	private final MraidNativeRequest mMraidNativeRequest;

	private UrlInterceptor mUrlInterceptor;

	public interface AppEvents {

		void onClose();

		void onSetConsent(String consent);

		void openSignIn();

		void setSwipingEnabled(boolean enabled);

	}

	/**
	 * Receives strings of the form richie.sdk.executeCallback(id, result) for the web content to
	 * run.
	 */
	public interface CallbackHandler {

		void onCallback(String callbackFunctionCall);

	}

	/**
	 * While no interceptor is set, every URL passed to handleOpenUrl is opened.
	 */
	public interface UrlInterceptor {
		/**
		 *
		 * @param url Url that will be opened
		 *
		 * @return boolean true if the url should not be opened
		 */
		boolean shouldSkipOpeningUrl(String url);
	}

	public static class ToastPresenter {

		private final Context context;

		public ToastPresenter(Context context) {
			this.context = context;
		}

		public void showToast(String message) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}

	}

	public RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest) {
		if (analyticsLogger != null) {
			this.mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
		} else {
			this.mAnalyticsMraidEventProcessor = null;
		}

		this.mGlobalParametersStore = globalParametersStore;
		this.mMraidNativeRequest = mraidNativeRequest;
	}

	/**
	 * callbackFunctionCall is only logged, and context is used only by the play-video and open-URL
	 * handlers. Parameters that are not valid JSON, or a "payload" that is not an object, log an
	 * error and stop before dispatch. Unknown event names do nothing.
	 */
	public void handleEventMessage(String eventName, String parameters, String callbackFunctionCall, String adIdentifier, Context context)
	{
		Log.debug("Base: " + eventName);
		Log.debug("Parameters: " + parameters);
		Log.debug("Callback: " + callbackFunctionCall);

		final JSONObject params;
		JSONObject payload = null;
		try {
			params = new JSONObject(parameters);
			// Added to params before dispatch, so handlers that forward params to analytics carry
			// the ad identifier.
			if (adIdentifier != null) {
				params.put("adIdentifier", adIdentifier);
			}

			// A missing payload stays null; each handler decides what a null payload means.
			if (params.has(PAYLOAD_KEY)) {
				payload = params.getJSONObject(PAYLOAD_KEY);
			}
		} catch (Exception e) {
			Log.error(e.toString());
			return;
		}

		switch (eventName) {
			case RICHIE_SUBMIT_FORM_ACTION:
				handleSubmitForm(params);
				break;

			case RICHIE_GET_GLOBAL_PERSISTED_PARAMETER:
				handleGetGlobalPersistedParameter(params, payload);
				break;

			case RICHIE_SET_GLOBAL_PERSISTED_PARAMETER:
				handleSetGlobalPersistedParameter(payload);
				break;

			case RICHIE_SHOW_TOAST:
				handleToast(payload);
				break;

			case RICHIE_NATIVE_REQUEST:
				handleNativeRequest(params, payload);
				break;

			case RICHIE_DISABLE_SWIPING_IN_CONTAINER:
				handleEnableSwipingInContainer(false);
				break;

			case RICHIE_MRAID_ANALYTICS:
				handleAnalyticsEvent(params);
				break;

			case RICHIE_OPENSIGNIN:
				handleSignIn();
				break;

			case RICHIE_CLOSE:
				handleClose();
				break;

			case RICHIE_ENABLE_SWIPING_IN_CONTAINER:
				handleEnableSwipingInContainer(true);
				break;

			case RICHIE_MRAID_PLAYVIDEO:
				handlePlayVideo(context, params, payload);
				break;

			case RICHIE_SET_CONSENT:
				if (payload != null) {
					// The consent value passed on is the whole payload object's JSON text.
					handleSetConsent(payload.toString());
				}
				break;

			case RICHIE_MRAID_OPEN:
				handleOpenUrl(context, params, payload);
				break;

		}
	}

	/**
	 * Routes a url opening through the mraid.open event handling
	 */
	public void postMraidOpenUrl(String url, String adIdentifier, Context context) {
		// Builds {"payload":{"url":...}} so that a URL from native code takes the same path as
		// mraid.open, through the interceptor check, analytics and opening.
		String parameters = "{\"" + PAYLOAD_KEY + "\":{\"" + URL_KEY + "\":\"" + url + "\"}}";
		handleEventMessage(RICHIE_MRAID_OPEN, parameters, "", adIdentifier, context);
	}

	/**
	 * Sends the whole params object, with adIdentifier, to analytics. Any notificationType it
	 * already had is overwritten with "form".
	 */
	private void handleSubmitForm(JSONObject data) {
		try {
			data.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
			sendEventToAnalytics(data);
		} catch (Exception e) {
			Log.warn(e.toString());
		}
	}

	/**
	 * A payload without "url" throws, and the error is logged before anything is sent or opened.
	 * If the interceptor returns true, the event is neither logged nor opened. Analytics is sent
	 * before the URL opens. Without a payload, data is tagged but nothing is sent or opened.
	 */
	private void handleOpenUrl(Context context, JSONObject data, JSONObject payload) {
		try {
			String url = "";
			String target = null;
			if (payload != null) {
				url = payload.getString(URL_KEY);
				if (payload.has(TARGET_KEY)) {
					target = payload.getString(TARGET_KEY);
				}

				// A browser target bypasses the url interceptor
				if (mUrlInterceptor != null && !(BROWSER_TARGET.equals(target))) {
					if (mUrlInterceptor.shouldSkipOpeningUrl(url)) {
						return;
					}
				}
			}

			data.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
			if (payload != null) {
				data.put(URL_KEY, url);
				sendEventToAnalytics(data);
				MraidSystemEvents.openUrl(url, target, context);
			}
		} catch (Exception e) {
			Log.error(e.toString());
		}
	}

	private void handleAnalyticsEvent(JSONObject data) {
		try {
			// A notificationType set by the web content is kept; only a missing one gets the
			// default.
			if (!data.has(NOTIFICATION_TYPE_KEY)) {
				data.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
			}
			sendEventToAnalytics(data);
		} catch (Exception e) {
			Log.warn(e.toString());
		}
	}

	private void handleClose() {
		mAppEvents.onClose();
	}

	/**
	 * A null payload or a missing "text" throws inside the try and is only logged. Empty text, or
	 * no presenter, shows nothing.
	 */
	private void handleToast(JSONObject payload) {
		try {
			String text = payload.getString("text");
			if (!TextUtils.isEmpty(text) && mToastPresenter != null) {
				mToastPresenter.showToast(text);
			}
		} catch (Exception e) {
			Log.error(e);
		}
	}

	private void handleSetConsent(String consent) {
		mAppEvents.onSetConsent(consent);
	}

	private void handleEnableSwipingInContainer(boolean enabled) {
		if (mAppEvents != null) {
			mAppEvents.setSwipingEnabled(enabled);
		}
	}

	/**
	 * Needs a payload with "key" and an integer "requestIdentifier" in params. Otherwise it
	 * returns without a callback.
	 */
	private void handleGetGlobalPersistedParameter(JSONObject params, JSONObject payload) {
		if ((payload == null) || (mCallbackHandler == null)) {
			return;
		}
		final String key;
		final int requestIdentifier;
		try {
			key = payload.getString("key");
			requestIdentifier = params.getInt("requestIdentifier");
		} catch (JSONException e) {
			Log.error(e);
			return;
		}

		final String value = mGlobalParametersStore.get(key);
		final String jsonResult;
		try {
			final JSONObject result = new JSONObject();
			// A missing stored value becomes JSON null instead of omitting the key, so the reply
			// always has a "value" field.
			result.put("value", value != null ? value : JSONObject.NULL);
			// The result is passed as a quoted string, not an object. U+2028 and U+2029 are
			// allowed raw inside JSON strings but end a JavaScript string literal in engines older
			// than ES2019, so they are escaped. For example, stored "abc" with request 7 gives
			// richie.sdk.executeCallback(7, "{\"value\":\"abc\"}").
			jsonResult = JSONObject.quote(result.toString())
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		} catch (JSONException e) {
			Log.error(e);
			return;
		}
		final String callbackFunctionCall = "richie.sdk.executeCallback(" + requestIdentifier + ", " + jsonResult + ")";

		mCallbackHandler.onCallback(callbackFunctionCall);
	}

	/**
	 * The native reply string is inserted unquoted, unlike the get-parameter reply.
	 * mCallbackHandler is read when the reply arrives, not when the request is made.
	 */
	private void handleNativeRequest(JSONObject params, JSONObject payload) {
		if ((payload == null) || (mCallbackHandler == null)) {
			return;
		}

		final int requestIdentifier;
		try {
			requestIdentifier = params.getInt("requestIdentifier");
		} catch (JSONException e) {
			Log.error(e);
			return;
		}

		mMraidNativeRequest.handleNativeRequest(payload, (jsonString) -> {
			final String callbackFunctionCall = "richie.sdk.executeCallback(" + requestIdentifier + ", " + jsonString + ")";
			mCallbackHandler.onCallback(callbackFunctionCall);
		});
	}

	/**
	 * isNull is true for both a missing "value" and JSON null, and either case stores null for the
	 * key. A numeric "max-age" is passed to the store as the duration. A missing "key" is only
	 * logged.
	 */
	private void handleSetGlobalPersistedParameter(JSONObject payload) {
		if (payload == null) return;
		try {
			String key = payload.getString("key");
			if (!payload.isNull("value")) {
				String value = payload.getString("value");
				if (payload.has("max-age")) {
					double duration = payload.getDouble("max-age");
					mGlobalParametersStore.set(key, value, duration);
				} else {
					mGlobalParametersStore.set(key, value);
				}
			} else {
				mGlobalParametersStore.set(key, null);
			}
		} catch (JSONException e) {
			Log.error(e);
		}
	}

	/**
	 * Analytics is sent with notificationType "playvideo" even without a payload. A video plays
	 * only when the payload has a "data" string.
	 */
	private void handlePlayVideo(Context context, JSONObject params, JSONObject payload) {
		try {
			String notificationType = "playvideo";
			params.put(NOTIFICATION_TYPE_KEY, notificationType);
			sendEventToAnalytics(params);
			if (payload != null) {
				MraidSystemEvents.playVideo(payload.getString(DATA_KEY), context);
			}
		} catch (Exception e) {
			Log.error(e.toString());
		}
	}

	private void handleSignIn() {
		if (mAppEvents != null) {
			mAppEvents.openSignIn();
		}
	}

	private void sendEventToAnalytics(JSONObject data) {
		if (mAnalyticsMraidEventProcessor == null) return;
		mAnalyticsMraidEventProcessor.processAnalyticsEvent(data);
	}

	public void setAppEvents(AppEvents appEvents) {
		mAppEvents = appEvents;
	}

	public void setCallbackHandler(CallbackHandler callbackHandler) {
		mCallbackHandler = callbackHandler;
	}

	public void setToastPresenter(ToastPresenter toastPresenter) {
		mToastPresenter = toastPresenter;
	}

	public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
		this.mUrlInterceptor = urlInterceptor;
	}
}
