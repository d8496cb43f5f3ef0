/*
 * Fetches the app set ID and scope from Play services as a Single that does not fail. The task's
 * success and failure listeners run on the main thread and complete the emitter. Any error raised
 * while the task is being created becomes an empty info. Results are delivered on the UI
 * scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.TaskExecutors
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter

object AppSetIdProvider {
    private fun requestAppSetInfo(
        context: Context,
        emitter: SingleEmitter<AppSetInfo>,
    ) {
        val infoTask = AppSet.getClient(context).appSetIdInfo
        val mainThread = TaskExecutors.MAIN_THREAD
        infoTask.addOnSuccessListener(mainThread) { appSetIdInfo: AppSetIdInfo ->
            emitter.onSuccess(AppSetInfo(appSetIdInfo.id, appSetIdInfo.scope))
        }
        infoTask.addOnFailureListener(mainThread) {
            // Failures are reported as an empty app set info instead of an error
            emitter.onSuccess(AppSetInfo.empty())
        }
    }

    private fun emptyOnError(
        error: Throwable,
    ): AppSetInfo {
        return AppSetInfo.empty()
    }

    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single
            .create<AppSetInfo> { emitter ->
                requestAppSetInfo(context, emitter)
            }
            .onErrorReturn { error ->
                emptyOnError(error)
            }
            .observeOn(UiScheduler.scheduler)
    }
}
