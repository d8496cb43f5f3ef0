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
 * An entitlements token (a JWS of three base64url parts) and the claims of its payload. A token
 * that is not well formed has no payload and no claims.
 */
public final class Jwt {
    private final String jwt;
    private final String payloadJson;
    private final JSONObject payload;

    public Jwt(@NonNull String jwt) {
        this.jwt = jwt;
        String json = null;
        JSONObject object = null;
        String[] parts = jwt.split("\\.");
        if (parts.length == 3) {
            try {
                json = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
                object = new JSONObject(json);
            } catch (Exception e) {
                json = null;
                object = null;
            }
        }
        this.payloadJson = json;
        this.payload = object;
    }

    @NonNull
    public String getJwt() {
        return jwt;
    }

    @Nullable
    public String getPayloadJson() {
        return payloadJson;
    }

    @Nullable
    public String getSub() {
        return payload != null && payload.has("sub") ? payload.optString("sub") : null;
    }

    @Nullable
    public List<String> getEntitlements() {
        JSONArray array = payload != null ? payload.optJSONArray("entitlements") : null;
        if (array == null) {
            return null;
        }
        List<String> entitlements = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            entitlements.add(array.optString(i));
        }
        return entitlements;
    }
}
