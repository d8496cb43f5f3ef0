package fi.selbenix.maggio.library.news

/**
 * Whether the article view's top bar stays in place or hides while the article scrolls.
 */
enum class ArticleViewTopBarScrollBehavior {
    FIXED,
    HIDE_ON_SCROLL,
}
