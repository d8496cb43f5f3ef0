// Compile-time declaration of one of the maker's optional modules, which this program leaves absent: the build
// deletes these classes after compiling (pom.xml, "optional-modules-absent"), so Dependencies finds the module
// missing at run time, as it does in an app built without it. Only the names the library uses.
package fi.selbenix.blueconicanalytics

import android.app.Activity
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

abstract class BlueConicAnalyticsEventLogger : LibraryEventLogger {
    companion object {
        fun create(
            activity: Activity,
            configuration: HttpAnalyticsConfiguration,
            consent: PrivacyPolicyConsentInterface?
        ): BlueConicAnalyticsEventLogger = error("optional module absent")
    }
}
