package fi.selbenix.common.appconfig.n3k

/**
 * The news layout specification of the app config or the asset pack. Colours, text styles,
 * templates and date formats are named values of its expressions.
 */
data class LayoutSpecification(
    val articleLayouts: List<ItemLayout> = emptyList(),
    val bannerLayouts: List<ItemLayout> = emptyList(),
    val colors: Map<String, ColorVariants> = emptyMap(),
    val dateFormats: Map<String, List<ConditionalDateFormat>> = emptyMap(),
    val fonts: List<FontSpecification> = emptyList(),
    val fragmentLayouts: List<FragmentLayout> = emptyList(),
    val ignoreArticles: ExpressionTreeNode? = null,
    val layoutModifiers: LayoutModifiers = LayoutModifiers(),
    val screenLayouts: List<ScreenLayout> = emptyList(),
    val templates: Map<String, Template> = emptyMap(),
    val textStyles: Map<String, TextStyle> = emptyMap(),
    val titleLayouts: List<ItemLayout> = emptyList(),
    val enable: Boolean = true,
)
