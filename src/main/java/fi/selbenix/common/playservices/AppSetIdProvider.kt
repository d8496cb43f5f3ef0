package fi.selbenix.common.playservices

import android.content.Context
import androidx.tracing.Trace
import com.android.billingclient.api.zzcd
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.appset.zze
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.zacv
import com.google.android.gms.internal.appset.zzp
import com.google.android.gms.tasks.TaskExecutors
import com.google.crypto.tink.`Registry$1`
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.sentry.OptionsContainer
import io.sentry.Stack

/**
 * Never signals an error: a failed request or a failed availability check both resolve to
 * AppSetInfo.empty().
 */
object AppSetIdProvider {
    private fun requestAppSetInfo(
        context: Context,
        emitter: SingleEmitter<AppSetInfo>,
    ) {
        val stack = Stack(context, 19)
        val client = stack.items as zzp
        // Play services older than the required version fail the request with status 17
        val infoTask = if (client.zze.isGooglePlayServicesAvailable(client.zzd, 212800000) == 0) {
            val builder = zzcd(27)
            val features = arrayOf<Feature>(zze.zza)
            builder.zza = `Registry$1`(client)
            client.zae(0, zacv(builder, features, false, 27601))
        } else {
            // Builds an already-failed task so the listeners below handle the unavailable case the
            // same way as a failed request.
            Trace.forException(ApiException(Status(17, null)))
        }
        val mainThread = TaskExecutors.MAIN_THREAD
        val resultTask = infoTask.continueWithTask(mainThread, OptionsContainer(stack))
        // Listeners run on the main thread, so the emitter is completed there before observeOn
        // switches to the UI scheduler.
        resultTask.addOnSuccessListener(mainThread) { appSetIdInfo: AppSetIdInfo ->
            emitter.onSuccess(AppSetInfo(appSetIdInfo.zza, appSetIdInfo.zzb))
        }
        resultTask.addOnFailureListener(mainThread) {
            // Failures are reported as an empty app set info instead of an error
            emitter.onSuccess(AppSetInfo.empty())
        }
    }

    private fun emptyOnError(
        error: Throwable,
    ): AppSetInfo {
        return AppSetInfo.empty()
    }

    /**
     * Each subscription issues a fresh request; results are not cached.
     */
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
