package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad's analytics notification into an event named ["ad", notificationType] that carries
 * the notification as its parameters.
 */
class AnalyticsMraidEventProcessor {
    private final IAnalyticsLogger mAnalyticsLogger;

    AnalyticsMraidEventProcessor(IAnalyticsLogger analyticsLogger) {
        mAnalyticsLogger = analyticsLogger;
    }

    void processAnalyticsEvent(JSONObject data) {
        try {
            JSONObject eventJson = new JSONObject();
            // getString throws when the notification type is missing, so such data is logged and
            // dropped. The type also stays inside the parameters.
            eventJson.put("name", new JSONArray().put("ad").put(data.getString(RichieMraidEventProcessor.NOTIFICATION_TYPE_KEY)));
            eventJson.put("parameters", data);
            mAnalyticsLogger.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventJson));
        } catch (JSONException e) {
            Log.error(e);
        }
    }
}
