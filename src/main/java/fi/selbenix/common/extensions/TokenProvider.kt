/*
 * Wraps the callback-based token request in an RxJava Single, so token lookups can be composed
 * with other reactive streams.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Requests a token from the provider on the UI executor.
 */
public fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger
): Single<Optional<String>> {
    // The three-argument call reaches the member taking a callback. The result is wrapped in
    // Optional because a Single cannot emit null, and the request starts only on subscription, on
    // the UI executor.
    return Single.create<Optional<String>> { singleEmitter ->
        token(reason, trigger) { token -> singleEmitter.onSuccess(Optional.ofNullable(token)) }
    }
        .subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
