package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

// A config together with the layout specification decoded from its asset, if any.
internal data class AssetProcessingResult(
    val config: ConfigSelector.N3KConfig,
    val spec: LayoutSpecification?
)
