package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * The names every expression of a layout sees: the standard functions and macros, the
 * specification's templates, colours, date formats and text styles, and the background colour.
 * Text styles are built last, so that they can refer to the colours.
 */
internal fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    backgroundColor: DisplayColorVariants,
): Map<String, Any> {
    val names = mutableMapOf<String, Any>()
    // Order sets precedence: a later entry replaces an earlier one of the same name. Text styles,
    // added after "root", override everything.
    names.putAll(makeStandardFunctionsMap(functionEnvironment))
    names.putAll(makeMacrosDict(listOf(layoutSpec.templates)))
    layoutSpec.colors.forEach { (name, variants) -> names[name] = DisplayColorVariants.specColors(variants) }
    names.putAll(layoutSpec.dateFormats)
    names["backgroundColor"] = backgroundColor
    names["root"] = screenLayouter

    // This snapshot is taken before any text style is added, so one text style cannot refer to
    // another.
    val context = DefaultContext(assetAccess, dateFormatters, fonts, scaler, MapNamespace(names.toMap()), typefaceMetrics)
    layoutSpec.textStyles.forEach { (name, textStyle) ->
        log.addContextKey("textStyle", name)
        // The context key is popped even when make throws; the exception still propagates. A style
        // that make returns null for is left out.
        try {
            DisplayTextStyle.make(textStyle, log, typefaceMetrics, context)?.let {
                names[name] = EvaluationNamespaceTextStyleWrapper(it)
            }
        } finally {
            log.popContext()
        }
    }
    return names
}
