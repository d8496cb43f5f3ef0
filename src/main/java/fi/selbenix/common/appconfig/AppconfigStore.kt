/*
 * Keeps one config of type T, saved as raw JSON in SharedPreferences and pushed to subscribers
 * through a BehaviorSubject. On construction it reads the saved JSON, decodes it and emits the
 * result if decoding worked. setAppConfig decodes first, then saves, updates both properties and
 * emits. Input that fails to decode is never stored and leaves the previous config in place.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Stores the [SdkConfig]
 */
class AppconfigStore<T : SdkConfig>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    nestedConfigKey: String? = null
) {
    private val jsonSerialization: Json = JsonSerialization.default
    private val sdkConfigSerializer = SdkConfigSerializer(serializer, nestedConfigKey)

    /**
     * A BehaviorSubject keeps the last emitted value, so new subscribers receive the current
     * config at once.
     */
    private val appconfigListenerSubject = BehaviorSubject.create<T>()

    /**
     * Subscribe to get notified whenever a new [SdkConfig] has been loaded.
     *
     * A listener receives the current config immediately on registration if one has been loaded.
     */
    val appconfigListener: CurrentValueObservable<T> = CurrentValueObservable(appconfigListenerSubject)

    var appconfigJsonString: String? = null
        private set

    var appconfig: T? = null
        private set

    init {
        appconfigJsonString = preferences.getString(PREF_KEY_APPCONFIG, null)
        // If the saved string no longer decodes, appconfigJsonString still holds it while
        // appconfig stays null.
        appconfig = appconfigJsonString?.let { parseAppconfig(it) }
        updateSubject(appconfig)
    }

    private fun parseAppconfig(jsonString: String): T? {
        return try {
            jsonSerialization.decodeFromString(sdkConfigSerializer, jsonString)
        } catch (ex: Throwable) {
            Log.warn(ex)
            null
        }
    }

    private fun updateSubject(appconfig: T?) {
        // Null is not emitted, so the subject stays empty until a config decodes.
        appconfig?.let(appconfigListenerSubject::onNext)
    }

    /** @return If the [json] was successfully parsed and saved. */
    fun setAppConfig(json: String): Boolean {
        // Parsing runs before saving so that JSON which fails to decode never overwrites the
        // stored copy.
        val config = parseAppconfig(json) ?: return false
        preferences.editAndApply { putString(PREF_KEY_APPCONFIG, json) }
        appconfigJsonString = json
        appconfig = config
        updateSubject(appconfig)
        return true
    }
}

private const val PREF_KEY_APPCONFIG = "richieappconfig"
