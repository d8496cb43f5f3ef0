package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutRect

/**
 * The rects moved up together so that the topmost starts at y 0.
 */
internal fun List<LayoutRect>.normalizeYOrigin(): List<LayoutRect> {
    // An empty list is returned as it is. Rects at y 40 and 70 move to 0 and 30.
    val top = minOfOrNull { it.y } ?: return this
    return map { it.moving(0.0, -top) }
}
