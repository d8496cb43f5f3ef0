package fi.selbenix.maggio.library.model

/** Texts of the settings entry that reopens the privacy consent. */
data class PrivacyPolicyChangeConsentUIConfig(
    val title: String,
    val changeButtonTitle: String,
)
