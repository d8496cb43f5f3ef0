/*
 * Pairs a config with its loaded asset bytes, which may be null.
 */
package fi.selbenix.maggio.library.n3k

internal data class AssetLoadResult(val config: ConfigSelector.N3KConfig, val asset: ByteArray?)
