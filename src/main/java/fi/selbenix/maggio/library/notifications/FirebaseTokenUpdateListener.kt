/*
 * Makes sure a Firebase messaging token is stored under "push_instance_token" before launch goes
 * on. ensureFirebaseId creates a new SingleSubject, keeps it in a field and registers this object
 * as a preference listener. A stored token completes the subject at once. Otherwise
 * FirebaseTokenUpdater fetches a token, onSharedPreferenceChanged catches a token written by other
 * code, and a posted timeout fails the subject after TIMEOUT. Each path checks isCompleted before
 * it signals, and the listener is unregistered once a token is seen.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class FirebaseTokenUpdateListener(
    private val sharedPreferences: SharedPreferences,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    private val launchLogListener = MaggioLaunchLogListenerHolder

    private val tokenUpdater = FirebaseTokenUpdater()
    /**
     * Holds the subject of the latest ensureFirebaseId call. A second call replaces it, so
     * onSharedPreferenceChanged only completes the newest subject.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    private val hasToken: Boolean
        get() = sharedPreferences.contains("push_instance_token")

    /**
     * Posts to the handler from currentLooperHandler. After 15000 ms, a subject that has not
     * finished fails with the FIREBASE_ID_TIMEOUT code.
     */
    private fun timeoutFetchAfterTimeout(firebaseIdSubject: SingleSubject<Unit>) {
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            if (!firebaseIdSubject.isCompleted()) {
                Log.error("Could not get Firebase id")
                launchLogListener.onLogChanged("Timeout getting firebase ID")
                firebaseIdSubject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
            }
        }, TIMEOUT)
    }

    fun ensureFirebaseId(): Single<Unit> {
        launchLogListener.onLogChanged("Ensuring firebase ID")
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject

        sharedPreferences.registerOnSharedPreferenceChangeListener(this)


        if (hasToken) {
            launchLogListener.onLogChanged("Found firebase ID!")
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken({
                // The fetched token is stored only when no token exists yet. If a token appeared
                // in the meantime, the preference listener registered above handles that case.
                if (it != null && !hasToken) {
                    if (!subject.isCompleted()) {
                        // The listener is unregistered before the write, so this object's own
                        // putString does not re-enter onSharedPreferenceChanged.
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        sharedPreferences.edit()
                            .putString("push_instance_token", it)
                            .apply()
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        launchLogListener.onLogChanged("Updating firebase ID, done!")
                        if (!subject.isCompleted()) {
                            subject.onSuccess(Unit)
                        }
                    }
                } else if (it == null) {
                    launchLogListener.onLogChanged("Updating firebase ID, null ID")
                    if (!subject.isCompleted()) {
                        subject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                    }
                }
            }, {
                launchLogListener.onLogChanged("Exception getting firebase ID ${it.message}")
                // Guarded by isCompleted, like the other error paths.
                if (!subject.isCompleted()) {
                    subject.onError(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${it.message}"))
                }
            })
            timeoutFetchAfterTimeout(subject)
        }
        // Errors are mapped to Unit, so the returned Single never fails. A timeout, a null token
        // or a failed fetch shows up only in the launch log.
        return subject.onErrorReturn { }

    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == "push_instance_token") {
            val token: String? =
                preferences?.getString("push_instance_token", null)
            // Empty or missing values are ignored, and the listener stays registered until a real
            // token arrives.
            if (!token.isNullOrEmpty()) {
                firebaseIdSubject?.let {
                    if (!it.isCompleted()) {
                        it.onSuccess(Unit)
                    }
                }
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    companion object {
        private const val TIMEOUT: Long =
            (15 * 1000).toLong() // 15 seconds before timing out receiving firebase id
    }
}
