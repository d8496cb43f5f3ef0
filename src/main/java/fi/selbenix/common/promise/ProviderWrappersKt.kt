/*
 * Emits the first non-null value the wrapper's observable delivers as a Single, erroring if it
 * completes first.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single

fun <T1 : Optional<T2>, T2> ProviderCurrentValueWrapper<T1>.nonNullSingle(): Single<T2> =
    observable.filter { it.value != null }.take(1).map { it.value!! }.singleOrError()
