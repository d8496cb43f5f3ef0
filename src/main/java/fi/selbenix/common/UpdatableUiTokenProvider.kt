package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A token provider that ensures the completion callback is issued on the main thread.
 *
 * We don't know on which thread token completions will be called, that depends on how
 * the underlying token provider is implemented. So we wrap the token completions and
 * dispatch the completion function onto the main thread, to ensure the caller gets the
 * token on the main thread.
 */
class UpdatableUiTokenProvider(
    var tokenProvider: TokenProvider
) : TokenProvider {
    /**
     * Reads the current tokenProvider each time, so swapping the var takes effect on the next
     * read.
     */
    override val hasToken: Boolean get() = tokenProvider.hasToken

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        // The completion is never called inline, even when the base provider answers
        // synchronously, because it is always posted through UiThreadExecutor.
        tokenProvider.token(reason, trigger) { token ->
            UiThreadExecutor.execute { completion(token) }
        }
    }
}
