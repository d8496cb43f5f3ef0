/*
 * Holds one recorded event as JSON text plus a timestamp. It is built either from a JSON object
 * with a "name" array and an optional "parameters" object, which are serialized at construction,
 * or from strings already in that form.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

final class Event {
    final String nameJSON;
    final String parametersJSON;
    final long timestamp;

    private Event(@NonNull JSONObject json, long timestamp) throws JSONException {
        // getJSONArray throws JSONException when "name" is missing or is not an array, and the
        // JSON-based factories pass that exception on to the caller.
        nameJSON = json.getJSONArray("name").toString();
        this.timestamp = timestamp;
        // When the input has no "parameters" key, parametersJSON stays null rather than holding an
        // empty object.
        if (json.has("parameters")) {
            parametersJSON = json.getJSONObject("parameters").toString();
        } else {
            parametersJSON = null;
        }
    }

    public static Event createEventWithTimestamp(@NonNull JSONObject json, long timestamp) throws JSONException {
        return new Event(json, timestamp);
    }
    public static Event createEventWithTimestamp(@NonNull String name, String parameters, long timestamp) {
        return new Event(name, parameters, timestamp);
    }
    private Event(@NonNull String name, @Nullable String parameters, long timestamp) {
        nameJSON = name;
        parametersJSON = parameters;
        this.timestamp = timestamp;
    }

    public static Event createEventWithCurrentTimestamp(@NonNull JSONObject json) throws JSONException {
        // The current time comes from Helpers.getDateAsSeconds and is cast to long, so the
        // timestamp is in seconds.
        return new Event(json, (long) Helpers.getDateAsSeconds());
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + nameJSON + '\'' +
                ", parameters='" + parametersJSON + '\'' +
                ", timestamp='" + timestamp + '}';
    }
}
