package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A token provider that ensures token completions are delivered on the main thread, even
 * if the underlying provider provides them on a different thread.
 */
class UiThreadTokenProvider(baseTokenProvider: TokenProvider) : TokenProvider {
    // This provider is used to ensure callbacks are issued on the main thread
    private val tokenProvider = UpdatableUiTokenProvider(baseTokenProvider)

    /**
     * Only reports the wrapped provider's state; this wrapper adds no caching, so the value can
     * change between this read and a later token call.
     */
    override val hasToken get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // Delegating through the wrapper means the completion runs on the main thread, whatever
        // thread the base provider uses.
        tokenProvider.token(reason, trigger, completion)
    }
}
