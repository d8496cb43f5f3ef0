package fi.selbenix.maggio.reader.crosswords

import com.google.gson.annotations.SerializedName

/**
 * The puzzles of one page, read from the page's content data.
 */
class CrosswordsPageModel(
    @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>,
)
