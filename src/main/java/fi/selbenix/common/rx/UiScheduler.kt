/*
 * Gives RxJava the scheduler of the Android main thread.
 */
package fi.selbenix.common.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

object UiScheduler {
    val scheduler: Scheduler
        get() = AndroidSchedulers.mainThread()
}
