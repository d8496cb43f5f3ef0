/*
 * Picks a layout for a title, article or banner ad. It evaluates each candidate layout's
 * conditional expression in list order and takes the first one that holds. One evaluation context
 * is made per call from the given namespace, and each conditional overlays a "self" map that
 * exposes the item and the screen layouter. Evaluation errors are logged and count as false, so
 * one broken expression skips its layout instead of failing the whole selection.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val makeContext: (EvaluationNamespace) -> EvaluationContext,
    private val screenLayouter: ScreenLayouter,
) {
    /**
     * The banner overload exposes the ad info under the key titleInfo, the same key the title
     * overload uses, so expressions read self.titleInfo in both cases.
     */
    private fun conditional(node: ExpressionTreeNode, bannerAdInfo: BannerAdInfo, context: EvaluationContext): Boolean {
        var context = context
        context = context.withOverlayNamespace(
            MapNamespace(
                mapOf(
                    "self" to mapOf(
                        "titleInfo" to bannerAdInfo,
                        "root" to screenLayouter,
                    ),
                ),
            ),
        )

        try {
            return evaluateConditional(node, context)
        } catch (err: Exception) {
            log.warn(
                "Error evaluating layout conditional for title",
                err,
                mapOf("conditional" to node),
            )
            return false
        }
    }

    private fun conditional(node: ExpressionTreeNode, titleInfo: TitleInfo, context: EvaluationContext): Boolean {
        var context = context
        context = context.withOverlayNamespace(
            MapNamespace(
                mapOf(
                    "self" to mapOf(
                        "titleInfo" to titleInfo,
                        "root" to screenLayouter,
                    ),
                ),
            ),
        )

        try {
            return evaluateConditional(node, context)
        } catch (err: Exception) {
            log.warn(
                "Error evaluating layout conditional for title",
                err,
                mapOf("conditional" to node),
            )
            return false
        }
    }

    /**
     * Articles expose both a namespace wrapper of the article under "article" and the raw info
     * under "articleInfo".
     */
    private fun conditional(node: ExpressionTreeNode, articleInfo: ArticleInfo, context: EvaluationContext): Boolean {
        var context = context
        val articleNamespace = EvaluationNamespaceArticleWrapper(articleInfo.article)
        context = context.withOverlayNamespace(
            MapNamespace(
                mapOf(
                    "self" to mapOf(
                        "article" to articleNamespace,
                        "articleInfo" to articleInfo,
                        "root" to screenLayouter,
                    ),
                ),
            ),
        )

        try {
            return evaluateConditional(node, context)
        } catch (err: Exception) {
            log.warn(
                "Error evaluating layout conditional for article",
                err,
                mapOf("conditional" to node),
            )
            return false
        }
    }

    /**
     * Returns Layout with the first matching spec. It returns NotFound when no conditional holds
     * or the list is empty, and Ignore only for articles matched by ignoreArticles. firstOrNull
     * stops at the first match, so later conditionals are not evaluated.
     */
    fun layout(
        itemInfo: ItemInfo,
        namespace: EvaluationNamespace,
    ): SelectedLayout {
        val context = makeContext(namespace)

        // Each elvis `return` exits layout directly with NotFound instead of wrapping a null.
        return when (itemInfo) {
            is ItemInfo.Title -> SelectedLayout.Layout(
                layoutSpec.titleLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) } ?: return SelectedLayout.NotFound,
            )
            is ItemInfo.Article -> {
                // The ignore rule is tested before any article layout. A null ignoreArticles
                // ignores nothing, and a rule that throws counts as false, so selection goes on.
                layoutSpec.ignoreArticles.let {
                    if (it != null && conditional(it, itemInfo.info, context)) {
                        return SelectedLayout.Ignore
                    }
                }

                SelectedLayout.Layout(
                    layoutSpec.articleLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) } ?: return SelectedLayout.NotFound,
                )
            }
            is ItemInfo.BannerAd -> SelectedLayout.Layout(
                layoutSpec.bannerLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) } ?: return SelectedLayout.NotFound,
            )
        }
    }
}
