package fi.selbenix.common.analytics

import android.app.Activity

/** An analytics event: its name, its attributes and the activity it happened in, if any. */
class Event(
    val name: String,
    var attributes: MutableMap<String, Any?>?,
    val activity: Activity? = null,
) {
    /** A copy of this event with [key] set to [value]. */
    fun withAttribute(key: String, value: Any?): Event =
        Event(name, (attributes ?: mutableMapOf()).toMutableMap().apply { put(key, value) }, activity)

    override fun toString(): String = "Event{$name, $attributes}"

    companion object {
        /**
         * Starts with an empty map, whereas the constructor also accepts null attributes.
         */
        @JvmStatic
        @JvmOverloads
        fun create(name: String, activity: Activity? = null): Event = Event(name, mutableMapOf(), activity)
    }
}
