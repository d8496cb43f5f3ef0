/*
 * Opens a news article named by the "publisher_item_id" extra of an intent, using
 * NewsArticleOpener. Callers check with checkArticleFromIntent first. openArticleFromIntent calls
 * completion with false when the extras or the id are missing; otherwise it passes on the opener's
 * result, showing a toast first if that result is a failure.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource

internal class IntentArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener,
) {
    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val bundle = intent.extras ?: return null
        return bundle.getString("publisher_item_id")
    }


    fun checkArticleFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false
        return bundle.getString("publisher_item_id") != null
    }

    fun openArticleFromIntent(
        intent: Intent,
        completion: (Boolean) -> Unit,
    ) {
        // Each early return still calls completion, so on these paths the caller is always
        // answered.
        val bundle: Bundle = intent.extras ?: run {
            completion(false)
            return
        }
        val publisherItemId: String = bundle.getString(
            "publisher_item_id"
        ) ?: run {
            completion(false)
            return
        }
        // Without an intent source, fall back to the source saved with the article
        var navigationSource: NavigationSource =
            when (bundle.get("intent-source") as? IntentSource) {
                IntentSource.NOTIFICATION -> NavigationSource.PushNotification
                IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink
                null -> bundle.get("saved-article-source") as? NavigationSource
                    ?: NavigationSource.PushNotification
            }

        newsArticleOpener.openArticleId(
            publisherItemId,
            null,
            navigationSource,
            false,
            true
        ) { success ->
            if (!success) {
                //FIXME: Move to its own presenter
                Toast.makeText(
                    context,
                    "Unable to download article",
                    Toast.LENGTH_SHORT
                ).show()
            }
            completion(success)
        }
    }
}
