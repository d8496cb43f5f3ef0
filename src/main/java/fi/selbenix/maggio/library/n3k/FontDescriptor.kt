/*
 * Pairs an Android typeface with a size for styled text.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

data class FontDescriptor(val typeface: Typeface, val size: Double)
