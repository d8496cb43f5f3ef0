/*
 * Describes a downloadable ad package by its identifier, package URL and byte size, which it reads
 * from and writes back to a JSON object through BaseModel. The three keys are both declared
 * required and serialized, so BaseModel checks them when parsing and again when producing output.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {

    public AdInfo() {
        super();
    }


    /**
     * The super constructor checks requiredJSONKeys() first, so a JSON object lacking any of the
     * three keys is rejected before these fields are read.
     */
    public AdInfo(JSONObject jsonRepresentation) throws JSONException, JSONParsingException {
        super(jsonRepresentation);

        mIdentifier = jsonRepresentation.getString("identifier");

        try {
            mPackageURL = new URL(jsonRepresentation.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Malformed URL", e);
        }

        mByteSize = jsonRepresentation.getLong("byteSize");
    }

    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    public long getByteSize() {
        return mByteSize;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        // Null fields are left out rather than written as JSON null, and since they are required
        // keys, jsonRepresentation() then rejects the result. mByteSize is a primitive and is
        // always written, as 0 if never set.
        JSONObject jsonRepresentation = super.jsonRepresentationInternal();

        if (mIdentifier != null) {
            jsonRepresentation.put("identifier", mIdentifier);
        }

        if (mPackageURL != null) {
            jsonRepresentation.put("packageURL", mPackageURL.toString());
        }

        jsonRepresentation.put("byteSize", mByteSize);

        return jsonRepresentation;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Appends to the parent's list so that base-class keys stay required as well.
        ArrayList<String> keys = super.requiredJSONKeys();

        keys.add("identifier");
        keys.add("packageURL");
        keys.add("byteSize");

        return keys;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    @Override
    public String toString() {
        // super.hashCode() is not overridden in BaseModel, so two instances with equal fields can
        // still print with different tags.
        return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{" +
               " identifier='" + mIdentifier +
               "', url='" + mPackageURL +
               "', size=" + mByteSize +
               " }";
    }
}
