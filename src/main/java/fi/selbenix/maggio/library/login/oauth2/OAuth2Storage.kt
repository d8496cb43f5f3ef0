package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.maggio.library.io.model.OAuth2Config
import org.json.JSONArray
import org.json.JSONObject

/** The app-private preferences file that holds one kind of OAuth2 token. */
internal fun createEncryptedPrefs(context: Context, name: String): SharedPreferences =
    context.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Follows the path of keys and indexes through a JSON value; null where a step is missing. */
internal fun walkObject(json: Any?, path: List<OAuth2Config.UsernamePathElement>): Any? =
    path.fold(json) { value, element ->
        when (element) {
            is OAuth2Config.UsernamePathElement.Key -> (value as? JSONObject)?.opt(element.key)
            is OAuth2Config.UsernamePathElement.Index -> (value as? JSONArray)?.opt(element.index)
        }
    }
