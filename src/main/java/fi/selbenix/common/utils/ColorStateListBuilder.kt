package fi.selbenix.common.utils

import android.content.res.ColorStateList

/** Builds a ColorStateList from (states, color) pairs; the first pair whose states match wins. */
class ColorStateListBuilder private constructor() {
    private val states = mutableListOf<IntArray>()
    private val colors = mutableListOf<Int>()

    /** Null states match every state. */
    fun addState(states: IntArray?, color: Int) {
        // An empty state array matches any state, so it belongs last, as the fallback.
        this.states.add(states ?: IntArray(0))
        colors.add(color)
    }

    companion object {
        fun build(block: ColorStateListBuilder.() -> Unit): ColorStateList =
            ColorStateListBuilder().apply(block).let { ColorStateList(it.states.toTypedArray(), it.colors.toIntArray()) }
    }
}
