/*
 * Holds the per-article changes that a later layout pass applies, kept in the order they were
 * added. Queries scan the whole list each time, and adding gives a new instance instead of
 * changing this one.
 */
package fi.selbenix.maggio.library.n3k

/**
 * A change that a later layout pass makes to the article with the given index in the feed.
 */
sealed class StylingLayoutModifier {
    /**
     * The index of the article in the feed that the change applies to.
     */
    abstract val articleIndex: Int

    data class ForceHeight(override val articleIndex: Int, val height: Double) : StylingLayoutModifier()
    data class OmitPlaceholder(override val articleIndex: Int) : StylingLayoutModifier()
}

/**
 * The alias names the whole sealed class, so a value of this type may also be an OmitPlaceholder.
 */
typealias ForceHeightModifier = StylingLayoutModifier

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }

    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    /**
     * The new entries go after the existing ones, so for a given article they win in forcedHeight.
     */
    fun adding(other: List<StylingLayoutModifier>): StylingLayoutModifiers = StylingLayoutModifiers(modifiers + other)

    /**
     * The last matching entry wins: after ForceHeight(2, 100.0) and ForceHeight(2, 120.0), article
     * 2 gets 120.0; an article with no entry gets null.
     */
    fun forcedHeight(articleIndex: Int): Double? =
        modifiers.filterIsInstance<StylingLayoutModifier.ForceHeight>().lastOrNull { it.articleIndex == articleIndex }?.height

    fun shouldOmitPlaceholder(articleIndex: Int): Boolean =
        modifiers.any { it is StylingLayoutModifier.OmitPlaceholder && it.articleIndex == articleIndex }

    companion object {
        val empty = StylingLayoutModifiers(emptyList())
    }
}

data class MinMax(val min: Double, val max: Double)
