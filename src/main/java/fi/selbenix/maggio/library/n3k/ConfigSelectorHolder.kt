package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object ConfigSelectorHolder {
    private val subject = BehaviorSubject.create<ConfigSelector>()
    val currentValueObservable: CurrentValueObservable<ConfigSelector> = CurrentValueObservable(subject)
    /**
     * Switching selectors does not end earlier subscriptions, so selections from every injected
     * selector are merged.
     */
    val specObservable: Observable<ConfigSelector.Selection> = currentValueObservable.flatMap { obj: ConfigSelector -> obj }
    /**
     * The last injected selector is kept and replayed to new subscribers.
     */
    fun inject(configSelector: ConfigSelector) {
        subject.onNext(configSelector)
    }
}
