/*
 * Returns the saved article strings held right now, or an empty set while the service or its value
 * is unavailable.
 */
package fi.selbenix.maggio.library

internal class SavedArticlesSource(
    private val provider: AsyncProvider,
) : () -> Collection<String> {
    override fun invoke(): Collection<String> =
        provider.savedArticlesService.get()?.articles?.value ?: setOf()
}
