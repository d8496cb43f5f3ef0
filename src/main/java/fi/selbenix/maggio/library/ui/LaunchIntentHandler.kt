/*
 * Builds the Intent that opens LibraryActivity from an optional incoming intent, copying
 * notification extras across and turning a data URI into typed extras through a JavaScript-based
 * parser taken from the app config. Each recognised value writes its target extra plus KEY_SOURCE.
 * Since every write uses the same key, later writes replace earlier ones, so a parsed link
 * overrides a notification value stored under the same key. A URI with the login scheme that the
 * parser did not claim restores an ArticleContext kept in TemporaryObjectHolder, and any other
 * unclaimed URI is passed on as raw text.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

const val KEY_SAVED_ARTICLE_SOURCE: String = "saved-article-source"

const val KEY_SOURCE: String = "intent-source"

const val KEY_SECTION_URL_DATA: String = "section-url-data"

const val KEY_TAB_ID: String = "tab-id"

const val KEY_SECTION_ASSET_NAME: String = "section-asset-name"

const val KEY_UNHANDLED_UNIVERSAL_LINK: String = "unhandled-universal-link"

/**
 * newTask only adds the clear-task and new-task flags; an incoming data URI adds the same flags
 * whatever newTask is.
 */
fun intentWithExtras(
    context: Context,
    sourceIntent: Intent?,
    appConfig: AppConfig?,
    newTask: Boolean,
): Intent {
    val intent = Intent(context, LibraryActivity::class.java)
    sourceIntent?.let {
        it.getStringExtra("publisher_item_id")?.let { contentId ->
            intent.putExtra("publisher_item_id", contentId)
            // If several notification extras are present, KEY_SOURCE is simply written again with
            // the same NOTIFICATION value.
            intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        it.getStringExtra("external_browser_url")?.let { url ->
            intent.putExtra("external_browser_url", url)
            intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        it.getStringExtra("issue-guid")?.let { issueGuidNotification ->
            intent.putExtra("issue-guid", issueGuidNotification)
            intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        it.getStringExtra("issue-page")?.let { issuePageNotification ->
            intent.putExtra("issue-page", issuePageNotification)
            intent.putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)
        }

        // Without universalLinkParserJs in the config, no parsing happens, so the URI counts as
        // handled only when it uses the login scheme.
        it.data?.let { uri ->
            Log.debug("found universal link $uri")
            var linkHandled = false

            // A new parser is built from the script on every call and invalidated right after its
            // single parse.
            appConfig?.newsConfig?.universalLinkParserJs?.let { js ->
                val parser = UniversalLinkParser(js)
                when (val result = parser.parse(uri.toString())) {
                    is UniversalLinkParserResult.Article -> {
                        Log.debug("Article ID found: ${result.id}")
                        intent.putExtra("publisher_item_id", result.id)
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                        linkHandled = true
                    }
                    is UniversalLinkParserResult.Edition -> {
                        intent.putExtra("issue-guid", result.id)
                        // The page is stored as a String so it matches the notification
                        // "issue-page" extra, which is copied as a String too.
                        intent.putExtra("issue-page", result.page.toString())
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                        linkHandled = true
                    }
                    is UniversalLinkParserResult.SectionFront -> {
                        intent.putExtra(KEY_TAB_ID, result.tabId)
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                        linkHandled = true
                    }
                    is UniversalLinkParserResult.SectionFrontUrl -> {
                        // The whole result object is stored, so putExtra needs it to be Parcelable
                        // or Serializable.
                        intent.putExtra(KEY_SECTION_URL_DATA, result)
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                        linkHandled = true
                    }
                    is UniversalLinkParserResult.SectionAsset -> {
                        intent.putExtra(KEY_SECTION_ASSET_NAME, result.name)
                        intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                        linkHandled = true
                    }
                    UniversalLinkParserResult.None -> { }
                }
                parser.invalidate()
            }

            // These flags are set for every data URI, even one that no branch handles.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

            // The login scheme check runs after parsing, so a parser match takes priority over
            // restoring the saved article.
            if (uri.scheme == context.getString(R.string.m_login_url_scheme)) {
                if (!linkHandled) {
                    val articleContext = TemporaryObjectHolder.consume<ArticleContext?>("ArticleContext")
                    if (articleContext != null) {
                        intent.putExtra("publisher_item_id", articleContext.publisherId)
                        intent.putExtra(KEY_SAVED_ARTICLE_SOURCE, articleContext.source)
                    }

                    // Marked handled even when no ArticleContext was stored, so a return via the
                    // login scheme never produces the unhandled-link extra.
                    linkHandled = true
                }
            }

            if (!linkHandled) {
                Log.warn { "Could not handle universal link URL: $uri" }
                // The full URI string is forwarded so the receiving screen can still act on a link
                // the parser did not recognise.
                intent.putExtra(KEY_UNHANDLED_UNIVERSAL_LINK, uri.toString())
                intent.putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
            }
        }
    }

    if (newTask) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return intent
}
