/*
 * Resolves each name as an asset image wrapped with the scaler, or null when the asset is missing.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceAssetImageLoader(
    val assetAccess: AssetAccess,
    val scaler: ValueScaler,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return assetAccess.image(name)?.let { EvaluationNamespaceDrawableWrapper(it, scaler) }
    }
}
