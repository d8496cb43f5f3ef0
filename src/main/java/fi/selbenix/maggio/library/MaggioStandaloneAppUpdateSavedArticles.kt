/*
 * Calls update on the given SavedArticlesService as a function object, and does nothing when the
 * service is null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

/**
 * Triggers an update on the [SavedArticlesService].
 */
private object MaggioStandaloneAppUpdateSavedArticles : (SavedArticlesService?) -> Unit {
	override fun invoke(service: SavedArticlesService?) {
		service?.update()
	}
}
