package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Holds [keepAlive] for as long as the subscription behind [disposable] is not disposed, so an
 * observable that is only referenced by its observers is not collected.
 */
class KeepAliveDisposable(private val disposable: Disposable, private var keepAlive: Any?) : Disposable {
    override fun dispose() {
        // Dropping the reference first lets the kept object be collected even while this
        // disposable is still held.
        keepAlive = null
        disposable.dispose()
    }

    override fun isDisposed(): Boolean = disposable.isDisposed

    class WrappingObserver<T : Any>(private val observer: Observer<in T>, private val keepAlive: Any) : Observer<T> {
        /**
         * The observer's disposable holds keepAlive, so the object lives exactly as long as the
         * observer keeps that disposable.
         */
        override fun onSubscribe(d: Disposable) = observer.onSubscribe(KeepAliveDisposable(d, keepAlive))

        override fun onNext(t: T) = observer.onNext(t)

        override fun onError(e: Throwable) = observer.onError(e)

        override fun onComplete() = observer.onComplete()
    }
}
