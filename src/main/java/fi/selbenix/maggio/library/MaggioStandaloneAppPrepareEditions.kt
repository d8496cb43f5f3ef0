package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.editions.EditionsStandalone

/**
 * Initializes the [editionsStandalone] and, on success, sets it on the [Provider].
 */
suspend fun prepareEditions(editionsStandalone: EditionsStandalone) {
	// A failed initialization throws, so the provider is never set with an unusable instance.
	if (editionsStandalone.initialize()) {
		Provider.editionsStandalone.set(editionsStandalone)
	} else {
		throw Exception("Unable to initialize Editions")
	}
}
