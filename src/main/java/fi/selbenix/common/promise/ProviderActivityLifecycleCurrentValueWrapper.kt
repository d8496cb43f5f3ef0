/*
 * Holds the latest value supplied with a ComponentActivity. It exposes the value as a
 * current-value stream, as a one-shot Single and as a getter. update records the activity, pushes
 * the value and replaces the lifecycle observer. That observer tracks whether the activity is
 * stopped, which makes the getter return null. When the recorded activity is destroyed, the
 * observer pushes an empty Optional.
 */
package fi.selbenix.common.promise

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private var subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()
    private var activity: Activity? = null
    /**
     * While true, value reads null even though the subject still holds the value.
     */
    private var isActivityStopped: Boolean = false
    private var lifecycleObserver: LifecycleObserver? = null

    private fun observer(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        private val self = this@ProviderActivityLifecycleCurrentValueWrapper

        override fun onStart(owner: LifecycleOwner) {
            // update removes the previous observer only from the new activity's lifecycle, so
            // events from any other owner are filtered out here.
            if (owner == self.activity) {
                isActivityStopped = false
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            if (owner == self.activity) {
                isActivityStopped = true
            }
        }

        override fun onDestroy(owner: LifecycleOwner) {
            // Runs for every owner, so no observer remains on a destroyed lifecycle.
            owner.lifecycle.removeObserver(this)
            if (owner == self.activity) {
                self.reset()
            }
        }
    }

    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }

    val observable: CurrentValueObservable<Optional<T>>
        get() {
            return CurrentValueObservable(subject)
        }

    val single: Single<T>
        get() {
            // An empty Optional pushed by reset makes value!! throw, so this Single errors instead
            // of emitting.
            return observable.take(1).singleOrError().map { it.value!! }
        }

    val value: T?
        get() {
            return observable.value?.value?.takeUnless { isActivityStopped }
        }

    fun last(block: (T?) -> Unit) {
        // Without a visible value, this falls back to single. Its error path, such as after reset,
        // calls block with null.
        value?.let(block) ?: single.subscribeBy(
            onError = { block(null) },
            onSuccess = block,
        )
    }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))
        // Without this removal, repeated updates with the same activity would register several
        // observers on one lifecycle.
        lifecycleObserver?.let {
            activity.lifecycle.removeObserver(it)
        }
        val newObserver = observer()
        activity.lifecycle.addObserver(newObserver)
        lifecycleObserver = newObserver
    }
}
