/*
 * Delivers the stored access string to success at once; the failure callback is never called.
 */
package fi.selbenix.maggio.library.news

class ShowRegisterArticleAccessSingle(private val articleAccess: String) :
    Function2<(String) -> Unit, (Throwable) -> Unit, Unit> {

    override fun invoke(success: (String) -> Unit, failure: (Throwable) -> Unit) {
        success(articleAccess)
    }
}
