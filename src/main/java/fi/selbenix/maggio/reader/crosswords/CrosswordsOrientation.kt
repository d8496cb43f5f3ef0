/*
 * Names the two crossword orientations, horizontal and vertical.
 */
package fi.selbenix.maggio.reader.crosswords

enum class CrosswordsOrientation {
    HORIZONTAL,
    VERTICAL,
}
