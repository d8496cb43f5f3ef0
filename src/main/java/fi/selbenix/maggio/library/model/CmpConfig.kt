package fi.selbenix.maggio.library.model

/** An external consent management platform, read from the config's raw "cmp_config" JSON. */
data class CmpConfig(
    val uiConfig: PrivacyPolicyChangeConsentUIConfig?,
)
