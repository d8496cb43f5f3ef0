package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val subject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable: CurrentValueObservable<ConfigSelector> = CurrentValueObservable(subject)
    /**
     * Switching selectors ends the earlier subscription, so only selections from the most recently
     * injected selector are emitted.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.switchMap { it }
    /**
     * The last injected selector is kept and replayed to new subscribers.
     */
    fun inject(configSelector: ConfigSelector) {
        subject.onNext(configSelector)
    }
}
