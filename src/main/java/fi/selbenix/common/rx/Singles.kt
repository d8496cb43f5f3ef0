/*
 * Combines RxJava Singles. The zipToTuple overloads zip two to seven sources into a Pair, Triple
 * or TupleN in argument order. all runs a block once every source in a list succeeds. fromClosure
 * turns a callback-style operation into a Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.common.utils.Tuple6
import fi.selbenix.common.utils.Tuple7
import io.reactivex.Single
import io.reactivex.SingleSource

object Singles {

    fun <T1, T2> zipToTuple(s1: Single<T1>, s2: Single<T2>): Single<Pair<T1, T2>> {
        // Emits only after both sources succeed; if either fails, the result fails with the first
        // error.
        return Single.zip(s1, s2, ::Pair)
    }

    fun <T1, T2, T3> zipToTuple(s1: Single<T1>, s2: Single<T2>, s3: Single<T3>): Single<Triple<T1, T2, T3>> {
        return Single.zip(s1, s2, s3, ::Triple)
    }

    fun <T1, T2, T3, T4> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>
    ): Single<Tuple4<T1, T2, T3, T4>> {
        return Single.zip(s1, s2, s3, s4, ::Tuple4)
    }

    fun <T1, T2, T3, T4, T5> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>
    ): Single<Tuple5<T1, T2, T3, T4, T5>> {
        return Single.zip(s1, s2, s3, s4, s5, ::Tuple5)
    }

    fun <T1, T2, T3, T4, T5, T6> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>
    ): Single<Tuple6<T1, T2, T3, T4, T5, T6>> {
        return Single.zip(s1, s2, s3, s4, s5, s6, ::Tuple6)
    }

    fun <T1, T2, T3, T4, T5, T6, T7> zipToTuple(
        s1: Single<T1>,
        s2: Single<T2>,
        s3: Single<T3>,
        s4: Single<T4>,
        s5: Single<T5>,
        s6: Single<T6>,
        s7: Single<T7>
    ): Single<Tuple7<T1, T2, T3, T4, T5, T6, T7>> {
        return Single.zip(s1, s2, s3, s4, s5, s6, s7, ::Tuple7)
    }

    // Waits for all singles to succeed and hands their results to the block.
    fun all(singles: List<SingleSource<out Any>>, block: (Array<Any>) -> Unit) {
        // Subscribes immediately, so the sources start when this is called. Any source error, or
        // an exception thrown by block, reaches the empty error handler, and block does not run.
        Single.zip(singles) { block(it) }.subscribe({ }, { })
    }

    // Wraps a callback-style operation into a cached Single.
    fun <T> fromClosure(closure: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Single<T> {
        // cache() runs the closure only on the first subscription; later subscribers replay that
        // same value or error.
        return Single.create<T> { emitter ->
            closure(emitter::onSuccess, emitter::onError)
        }.cache()
    }
}
