package fi.selbenix.maggio.library.n3k

data class Size(
    val width: Double,
    val height: Double,
) {
    fun grownBy(insets: EdgeInsets): Size = Size(width + insets.width, height + insets.height)
}
