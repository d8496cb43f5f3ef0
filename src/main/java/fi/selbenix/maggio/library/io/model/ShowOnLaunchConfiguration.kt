/*
 * Gson-mapped settings for an asset shown at launch, where missing optional booleans read as
 * false.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class ShowOnLaunchConfiguration constructor(
    @SerializedName(value = "asset")
    val asset: String,
    @SerializedName(value = "identifier")
    val identifier: String,
    @SerializedName(value = "accept_legacy_welcome_screen_flag")
    private val _acceptLegacyFlag: Boolean?,
    @SerializedName(value = "trigger_js")
    val triggerJs: String?,
    @SerializedName(value = "display_always")
    private val _alwaysDisplay: Boolean?,
) {

    val acceptLegacyFlag: Boolean
        get() = _acceptLegacyFlag ?: false

    val alwaysDisplay: Boolean
        get() = _alwaysDisplay ?: false

    /**
     * True only when trigger_js is null, so any script, even an empty string, turns persisting
     * off.
     */
    val shouldPersistShownFlagInPreferences: Boolean
        get() = triggerJs == null
}
