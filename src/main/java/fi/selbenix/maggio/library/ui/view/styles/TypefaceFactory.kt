/*
 * Resolves font names to Typeface objects. Names starting with "default" or "system" map to
 * platform typefaces, and any other name is loaded from the current asset pack's font files and
 * cached by that name. When the asset pack gives no file, the miss is logged and Typeface.create
 * is used with the name as a family name. That fallback is not cached, so the lookup repeats on
 * every call. Java callers reach these functions through a class named TypefaceFactory.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.HashMap

/**
 * Holds only typefaces loaded from asset pack files, keyed by the requested name.
 */
private val typeFaceCache: HashMap<String, Typeface> = HashMap()

private fun createTypeFace(fontFile: String): Typeface {
    val cachedTypeFace: Typeface? = typeFaceCache[fontFile]

    if (cachedTypeFace != null) {
        return cachedTypeFace
    }

    // Null when no asset pack is set or it returns no file for this name.
    val file = AssetPackHolder.assetPack?.fontFile(fontFile)
    if (file != null) {
        val typeface = Typeface.createFromFile(file)
        typeFaceCache[fontFile] = typeface
        return typeface
    }

    Log.error("unable to load font file with name: $fontFile")
    return Typeface.create(fontFile, Typeface.NORMAL)
}

private fun defaultTypefaceFromName(fontName: String): Typeface {
    // Unknown names starting with "default" or "system" map to Typeface.DEFAULT.
    return when (fontName) {
        "system", "default" -> Typeface.DEFAULT
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "default-monospaced-digits", "system-monospaced-digits" -> Typeface.MONOSPACE
        "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
        else -> Typeface.DEFAULT
    }
}

private fun isDefaultFontName(fontName: String): Boolean =
    fontName.startsWith("default") || fontName.startsWith("system")

public fun typefaceFromName(fontName: String): Typeface {
    return when {
        // Names starting with "default" or "system" use built-in typefaces; other names go to the
        // asset pack lookup.
        isDefaultFontName(fontName) -> defaultTypefaceFromName(fontName)
        else -> createTypeFace(fontName)
    }
}
