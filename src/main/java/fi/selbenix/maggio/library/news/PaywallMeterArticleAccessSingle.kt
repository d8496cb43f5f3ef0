/*
 * Calls success at once with the stored access string; the failure callback is never invoked.
 */
package fi.selbenix.maggio.library.news

class PaywallMeterArticleAccessSingle(private val articleAccess: String) :
    Function2<(String) -> Unit, (Throwable) -> Unit, Unit> {

    override fun invoke(success: (String) -> Unit, failure: (Throwable) -> Unit) {
        success(articleAccess)
    }
}
