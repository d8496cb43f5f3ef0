/*
 * Holds a single CaseMode value as an immutable data class.
 */
package fi.selbenix.maggio.library.ui.config

data class ArticleConfig(
    val case: CaseMode,
) {}
