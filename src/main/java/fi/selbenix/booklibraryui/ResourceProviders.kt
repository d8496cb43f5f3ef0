package fi.selbenix.booklibraryui

import android.graphics.Typeface

/** The app's colours for the book library's views. */
interface ColorProvider {
    /**
     * Colour ints, in the form that setBackgroundColor and setTextColor take.
     */
    val backgroundColor: Int
    val textColor: Int
}

/** The app's font for the book library's texts. */
interface FontProvider {
    val typeface: Typeface
}
