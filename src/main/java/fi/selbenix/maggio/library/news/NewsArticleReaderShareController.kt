/*
 * Shares a news article through the Android chooser. share fetches the feed article for the id,
 * then shareWithArticleFeedArticle builds a plain-text title-and-link intent and records the
 * share-sheet event. It also registers ArticleShareIntentReceiver as the chooser callback.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(articleId: NewsArticleIdentification, context: Context) {
    Provider.asyncSingle { newsNetworking.single }
        .subscribeBy(onSuccess = { (networking) ->
            networking?.articleFeedArticle(articleId.publisherId, articleId.contentHash)?.map { it.article }?.subscribeBy({
                Log.warn("Failed to fetch article for $articleId: $it")
            }) { article -> shareWithArticleFeedArticle(article, context) }
        })
}

fun shareWithArticleFeedArticle(article: NewsArticleFeedArticle, context: Context) {
    val shareText = article.shareLinkUrl

    // Without a share link nothing is shown and no event is recorded.
    if (shareText.isNullOrEmpty()) return

    val sendIntent = Intent(Intent.ACTION_SEND)
    sendIntent.type = "text/plain"
    val shareableText = article.title + "\n\n" + article.shareLinkUrl

    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, article.title)
    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareableText)

    onShareSheetOpen(article)
    // The receiver reads this static field, so each share replaces the previous article.
    ArticleShareIntentReceiver.currentArticle = article

    val intent = Intent(context, ArticleShareIntentReceiver::class.java)
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share.
    val sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    val shareIntent = Intent.createChooser(sendIntent, null, sender.intentSender)
    context.startActivity(shareIntent)
}
