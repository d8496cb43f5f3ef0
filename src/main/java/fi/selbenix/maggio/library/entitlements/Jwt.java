/*
 * Decodes a compact JWT's payload once, at construction, into a JSON object that the getters read.
 * A token without exactly three dot-separated parts, a header lacking "alg", or a part that is not
 * base64url-encoded JSON gives no payload. In that case getPayloadJson, getSub and getEntitlements
 * return null.
 */
package fi.selbenix.maggio.library.entitlements;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A compact JWT (header.payload.signature) as the entitlements service issues it. A token whose
 * header or payload does not decode to a JSON object has no claims.
 */
public class Jwt {
    private final String jwt;
    private final @Nullable JSONObject payload;

    public Jwt(@NonNull String jwt) {
        this.jwt = jwt;
        this.payload = payload(jwt);
    }

    public @NonNull String getJwt() {
        return jwt;
    }

    public @Nullable String getPayloadJson() {
        return payload != null ? payload.toString() : null;
    }

    public @Nullable String getSub() {
        // isNull also catches an explicit JSON null, which optString would return as the text
        // "null".
        if (payload == null || payload.isNull("sub")) {
            return null;
        }
        return payload.optString("sub", null);
    }

    public @Nullable List<String> getEntitlements() {
        JSONArray array = payload != null ? payload.optJSONArray("entitlements") : null;
        if (array == null) {
            return null;
        }
        List<String> entitlements = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // optString turns a non-string element into text, so 5 becomes "5".
            entitlements.add(array.optString(i));
        }
        return entitlements;
    }

    /**
     * @return the payload claims, or null if the token is not a well-formed JWT
     */
    public static @Nullable JSONObject payload(@NonNull String jwt) {
        // Limit -1 keeps trailing empty parts, so "a.b." counts three parts, not two.
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            JSONObject header = new JSONObject(decode(parts[0]));
            if (!header.has("alg")) {
                return null;
            }
            return new JSONObject(decode(parts[1]));
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(String part) {
        // JWT parts use the URL-safe alphabet without padding.
        byte[] bytes = Base64.decode(part, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
