package fi.selbenix.common.privacypolicy

/**
 * The presentation helper of the current library activity, for an external CMP to show its views with.
 */
object CmpPresentationHelperHolder {
    /**
     * Global and nullable, so readers must handle null when no helper has been set.
     */
    var presentationHelper: CmpPresentationHelper? = null
}
