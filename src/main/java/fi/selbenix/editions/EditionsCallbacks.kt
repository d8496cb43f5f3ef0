package fi.selbenix.editions

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.editions.internal.service.IssueDownloader

/**
 * No-op callbacks used by [Editions]; the log message is the warning about changing the storage location.
 */
internal class EditionsCallbacks : IssueDownloader.ErrorHandler, IssueDownloader.MaggioConfigurator, HttpEventLogger.PrivacyPolicyConsentProvider, Log.LogMessage {

    // Issue preparation errors are ignored here
    override fun onIssuePreparationFailed(issue: String, error: Throwable) { }

    /**
     * No consent is reported to the HTTP event logger.
     */
    override fun privacyPolicyConsent(): PrivacyPolicyConsentInterface? = null

    /**
     * Nothing to do here, because Maggio is already configured during Editions initialization
     * before the IssueDownloader is created.
     */
    override fun ensureMaggio() {}

    /**
     * Used as the warning when setConfiguration changes the storage location.
     */
    override fun message(): String {
        return "Changing the storage location takes effect after restarting the host app."
    }
}
