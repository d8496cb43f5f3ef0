/*
 * Receives the chooser callback after an article is shared, finds the chosen app's component among
 * the intent extras, and reports the share along with the article held in the companion field.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

internal class ArticleShareIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }

        for (key in intent.extras?.keySet() ?: setOf<String>()) {
            try {
                val componentInfo = intent.extras?.get(key) as? ComponentName
                if (componentInfo != null) {
                    val packageName = componentInfo.packageName
                    onArticleShared(packageName, currentArticle)
                    currentArticle = null
                }
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
    }

    companion object {
        /**
         * Read and cleared on each reported share, so a second ComponentName extra in the same
         * intent would report null.
         */
        var currentArticle: NewsArticleFeedArticle? = null
    }
}
