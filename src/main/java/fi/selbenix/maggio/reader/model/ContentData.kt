/*
 * Pairs a page's optional links with its optional crossword data; either may be null.
 */
package fi.selbenix.maggio.reader.model

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel

data class ContentData (
    val links: ArrayList<ContentDataLink>?,
    val crosswords: CrosswordsPageModel?,
)
