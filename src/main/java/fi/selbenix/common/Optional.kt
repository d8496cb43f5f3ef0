package fi.selbenix.common

/**
 * A value that may be absent, for streams that cannot carry null.
 */
data class Optional<T>(val value: T?) {
    /**
     * Both factories just wrap the value, and as a data class two empties are equal.
     */
    companion object {
        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)

        @JvmStatic
        fun <T> ofNullable(value: T?): Optional<T> = Optional(value)
    }
}
