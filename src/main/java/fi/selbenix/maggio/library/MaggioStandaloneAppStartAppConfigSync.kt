package fi.selbenix.maggio.library

/**
 * Triggers an app config sync on the [MaggioStandaloneApp].
 */
private class MaggioStandaloneAppStartAppConfigSync(
	private val thisRun: MaggioStandaloneApp,
	private val provider: AsyncProvider,
) : () -> Unit {
	override fun invoke() {
		// Only forwards the call; the sync itself and its failure handling live in the app.
		thisRun.startAppConfigSync(provider)
	}
}
