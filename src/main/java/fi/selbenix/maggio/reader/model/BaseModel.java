/*
 * Base for models that are built from a JSON object and serialized back to one, where each
 * subclass extends the set of required keys. Parsing validates the input against
 * requiredJSONKeys() in the constructor and keeps the object until awakeFromJSONRepresentation()
 * passes it to the subclass hook. Serializing goes through the final jsonRepresentation(), which
 * asks jsonRepresentationInternal() for the object and checks it against the same key list.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    // Source JSON kept until awakeFromJSONRepresentation() consumes it
    private JSONObject mSourceJSONRepresentation;

    public BaseModel() {}

    /**
     * isValidJSON calls the overridable requiredJSONKeys() before the subclass constructor body
     * has run, so overrides must not depend on subclass fields.
     */
    public BaseModel(JSONObject jsonRepresentation) throws JSONParsingException, JSONException {
        if (!isValidJSON(jsonRepresentation)) {
            throw new JSONParsingException("Invalid JSON dictionary for " + this + ": '" +
                                               jsonRepresentation + "'");
        }

        mSourceJSONRepresentation = jsonRepresentation;
    }

    /**
     * Hook for subclasses; it receives the object kept by the constructor, or null if the model
     * was built with the no-argument constructor or the source was already consumed.
     */
    public void awakeFromJSONRepresentation(JSONObject jsonRepresentation) {
    }

    /**
     * Only the first call delivers the stored JSON; the field is then cleared, so any later call
     * passes null to the hook.
     */
    public final void awakeFromJSONRepresentation() {
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        // The source JSON representation is no longer of any use
        mSourceJSONRepresentation = null;
    }

    /**
     * A null array yields an empty list, and elements that are not JSON objects are skipped after
     * printing a stack trace, so the result can be shorter than the array.
     */
    public static ArrayList<JSONObject> jsonObjectArray(JSONArray jsonArray) {
        final ArrayList<JSONObject> objects = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    objects.add(jsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return objects;
    }

    /**
     * Never returns false: a missing key makes org.json's get throw JSONException, which is
     * rethrown as JSONParsingException naming the key, so callers see failure only as an
     * exception.
     */
    public boolean isValidJSON(JSONObject jsonRepresentation) throws JSONParsingException {
        for (final String key : requiredJSONKeys()) {
            try {
                if (jsonRepresentation.get(key) == null) {
                    throw new JSONParsingException(
                            "Invalid JSON for " + this + ": '" + jsonRepresentation + "' is missing key '" + key + "'");
                }
            } catch (JSONException e) {
                throw new JSONParsingException(
                        "Invalid JSON for " + this + ": '" + jsonRepresentation + "' is missing key '" + key + "'", e);
            }
        }
        return true;
    }

    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject jsonObject = jsonRepresentationInternal();

        // Example: an AdInfo whose identifier was never set omits 'identifier', so validation
        // throws JSONParsingException, which is logged and rethrown as a plain JSONException.
        try {
            if (!isValidJSON(jsonObject)) {
                Log.warn("Invalid JSON for '" + this + "', json: '" + jsonObject +
                         "'. Required " +
                         "keys '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + jsonObject +
                     "'. Required " +
                     "keys '" + requiredJSONKeys() + "'.", e);
            throw new JSONException("Invalid internal JSON representation");
        }

        return jsonObject;
    }

    /**
     * Starts an empty object that overrides, as in AdInfo, fill with their own keys.
     */
    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    /**
     * Returns a new list on each call, so overrides can append to it without affecting other
     * callers.
     */
    public ArrayList<String> requiredJSONKeys() {
        return new ArrayList<>();
    }
}
