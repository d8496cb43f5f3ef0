@file:JvmName("AssetPackHolderKt")

package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

/**
 * Get a `Typeface` that represents the font requested.
 * @param fontFile The base name of the font file, without file ending.
 * @param default [Typeface] that will be returned if the font can't be loaded from the AssetPack
 * @return [Typeface] that loads the font from the AssetPack. It will be [Typeface.DEFAULT] if fontFile was "default" or "system"
 */
@JvmOverloads
fun typeface(fontFile: String, default: Typeface = Typeface.DEFAULT): Typeface {
    // These reserved names always give Typeface.DEFAULT, ignoring the default argument.
    if (fontFile == "default" || fontFile == "system") return Typeface.DEFAULT

    val file = AssetPackHolder.assetPack?.fontFile(fontFile)
    // Falls back to default when no pack is loaded or neither a .ttf nor an .otf file exists.
    return (if (file != null) Typeface.createFromFile(file) else null) ?: default
}

/**
 * Get a `Typeface` that represents the font requested.
 * @param fontFile The base name of the font file, without file ending.
 * @return [Typeface] that loads the font from the AssetPack. It will be `null` if fontFile was `null`
 */
fun optionalTypeface(fontFile: String?): Typeface? {
    if (fontFile == null) return null
    if (fontFile == "default" || fontFile == "system") return Typeface.DEFAULT

    val file = AssetPackHolder.assetPack?.fontFile(fontFile)
    // Unlike typeface(), a missing font file yields null rather than a fallback.
    return file?.let { Typeface.createFromFile(it) }
}
