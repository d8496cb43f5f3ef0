package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache

internal class AnalyticsJsonWrapper(private val obj: Any?) {
    private val gson = Gson()

    private fun toJson(value: Any?): Any? {
        return when {
            value == null -> value
            // If we're already rendered and a instance of the "dummy-class" just use it
            value is Mustache.Lambda -> value
            // We want to have the string without the `"` but Gson does write the string including
            // the `""` so we have to remove it manually
            value is String -> gson.toJson(value).removeSuffix("\"").removePrefix("\"")
            // A boxed value's class such as Integer is not primitive, so numbers usually reach the
            // Gson branch.
            value::class.java.isPrimitive -> value
            else -> gson.toJson(value)
        }
    }

    override fun toString(): String {
        // If the value is for our renderer just print the name
        // so that it is rendered in the expression
        return toJson(obj).toString()
    }
}
