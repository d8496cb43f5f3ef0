/*
 * Exposes UserProfile's AppConfig as an Observable that replays the latest value. A
 * BehaviorSubject is fed by the profile's update stream and seeded with the current config, so
 * each new subscriber gets the last config at once and then every update.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.io.model.AppConfig
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

class AppConfigListenerObservable(
        private val userProfile: UserProfile
) : Observable<AppConfig>() {
    private val subject = BehaviorSubject.create<AppConfig>()

    /**
     * The latest AppConfig or null if it has not yet been emitted.
     */
    val appConfig: AppConfig?
        get() = subject.value


    init {
        userProfile.appConfigUpdated.subscribe(subject)
        userProfile.appConfig?.let { subject.onNext(it) } // Initialize if data available
    }

    override fun subscribeActual(observer: Observer<in AppConfig>?) {
        // A null observer is ignored.
        observer?.let {
            val keepAliveObserver = KeepAliveDisposable.WrappingObserver(it, this)
            subject.subscribe(keepAliveObserver)
        }
    }
}
