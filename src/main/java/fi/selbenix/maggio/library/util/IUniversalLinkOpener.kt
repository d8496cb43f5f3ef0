/*
 * Recognises universal links and opens them; opening returns a SelectionItemAction and also
 * reports a Boolean outcome through the completion callback.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource

interface IUniversalLinkOpener {
    fun isUniversalLink(stringUrl: String): Boolean

    fun tryToOpenUniversalLink(
        stringUrl: String,
        navigationSource: NavigationSource,
        originArticle: NewsArticleIdentification?,
        completion: (Boolean) -> Unit
    ): SelectionItemAction
}
