package fi.selbenix.maggio.library

/**
 * No file of this program names a class of the Sourcepoint consent module, so it is absent.
 */
internal object HasSourcepointCheck : () -> Boolean {
    /**
     * Always false, whatever is on the classpath.
     */
    override fun invoke(): Boolean = false
}
