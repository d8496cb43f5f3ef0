/*
 * Restarts the process through ProcessPhoenix, either directly or only when a restart identifier
 * differs from the one kept in legacy shared preferences. The new identifier is stored before the
 * restart begins, so the same identifier does not trigger another restart after relaunch.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.os.Process

import com.jakewharton.processphoenix.ProcessPhoenix

import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.extensions.editAndCommit
import fi.selbenix.common.utils.AndroidVersionUtils

import java.util.ArrayList

object AppUtils {
    private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"

    fun restartApp(context: Context) {
        val packageManager = context.packageManager
        val packageName = context.packageName

        // If the package has no launch activity, this throws instead of restarting.
        val packageIntent = packageManager.getLaunchIntentForPackage(packageName)
                ?: throw IllegalStateException(
                        "Unable to determine default activity for $packageName. " +
                                "Does an activity specify the DEFAULT category in its intent filter?")

        packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val intent = Intent(context, ProcessPhoenix::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putParcelableArrayListExtra("phoenix_restart_intents", ArrayList(listOf(packageIntent)))
        intent.putExtra("phoenix_main_process_pid", Process.myPid())

        context.startActivity(intent)
    }

    fun restartAppIfIdentifierHasChanged(context: Context, forceForegroundRestartIdentifier: String?) {
        if (saveForceForegroundRestartIdentifier(context, forceForegroundRestartIdentifier)) {
            restartApp(context)
        }
    }

    /**
     * Returns true only for a non-blank identifier that differs from the stored one, which it then
     * stores. Null or blank removes the stored value and returns false, so any later non-blank
     * identifier counts as new. Example: with "a" stored, passing "a" gives false, while passing
     * "b" gives true and stores "b".
     */
    fun saveForceForegroundRestartIdentifier(context: Context, forceForegroundRestartIdentifier: String?): Boolean {
        var didIdentifierChange = false

        val sharedPrefs = AndroidVersionUtils.legacyPreferences(context)

        val lastForceForegroundIdentifier = sharedPrefs.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)
        if (forceForegroundRestartIdentifier.isNullOrBlank()) {
            sharedPrefs.editAndApply {
                remove(KEY_FORCE_FOREGROUND_RESTART_ID)
            }
        } else {
            if (forceForegroundRestartIdentifier != lastForceForegroundIdentifier) {
                didIdentifierChange = true
                // Unlike the removal above, this write is synchronous, so the value is persisted
                // before the caller restarts the app.
                sharedPrefs.editAndCommit {
                    putString(KEY_FORCE_FOREGROUND_RESTART_ID, forceForegroundRestartIdentifier)
                }
            }
        }

        return didIdentifierChange
    }
}
