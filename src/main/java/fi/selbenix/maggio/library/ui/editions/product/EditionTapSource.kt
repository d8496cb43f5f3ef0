package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.SharedFlow

/**
 * A view or adapter whose editions can be tapped; each tap emits the edition.
 */
interface EditionTapSource {
    val editionTappedFlow: SharedFlow<Edition>
}
