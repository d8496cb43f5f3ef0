/*
 * Lets expression evaluation read a title's fields by name. The type enum becomes a string such as
 * "smallListGroup", and any unknown name returns null.
 */
package fi.selbenix.maggio.library.n3k

data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo
) : EvaluationNamespace {

    override fun get(name: String): Any? {
        return when (name) {
            "title" -> title
            "subtitle" -> subtitle
            "brandImage" -> brandImage
            "articleInfo" -> articleInfo
            "type" -> when (type) {
                // This when covers every case, so a new TitleType value will not compile until it
                // gets a string here.
                TitleType.CAROUSEL -> "carousel"
                TitleType.COLLECTION -> "collection"
                TitleType.SMALL_LIST_GROUP -> "smallListGroup"
            }
            else -> null
        }
    }
}
