package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import java.util.Date

/**
 * The editions of one calendar month, [from] inclusive and [to] exclusive. [editions] stays empty
 * until the section is expanded.
 */
data class EditionsSection(
    val title: String,
    val from: Date,
    val to: Date,
    val editions: List<Edition>,
)

/**
 * A product's newest edition, followed by its older editions by month, newest first.
 */
data class EditionsProductModel(
    val latestEdition: Edition,
    val sections: List<EditionsSection>,
)

sealed class EditionsProductModelUpdate {
    /**
     * Null only in New, when the product has no edition or no provider.
     */
    abstract val model: EditionsProductModel?

    /** Content that replaces what is shown: a reload of the product. */
    data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate()

    /** The same sections with more of them expanded. */
    data class Expanded(override val model: EditionsProductModel) : EditionsProductModelUpdate()
}
