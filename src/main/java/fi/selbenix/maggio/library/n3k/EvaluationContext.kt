package fi.selbenix.maggio.library.n3k

/**
 * What an expression is evaluated with: its names and the services that functions and macros use.
 */
interface EvaluationContext {
    val assetAccess: AssetAccess
    val dateFormatters: DateFormatters
    val fonts: Fonts
    val scaler: ValueScaler
    /**
     * Overlaying wraps this namespace in a SplitNamespace, and the result is always a
     * DefaultContext, whatever this context's own class.
     */
    val namespace: EvaluationNamespace
    val typefaceMetrics: TypefaceMetrics

    /**
     * The overlay's names shadow this context's names; everything else stays the same.
     */
    fun withOverlayNamespace(overlay: MapNamespace): EvaluationContext =
        DefaultContext(assetAccess, dateFormatters, fonts, scaler, SplitNamespace(namespace, overlay.map), typefaceMetrics)
}
