package fi.selbenix.common.appconfig

/** The part of an app config that every SDK reads. */
interface SdkConfig {
    /**
     * Null when the config gives no app id.
     */
    val richieAppId: String?
}
