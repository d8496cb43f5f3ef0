/*
 * Thin wrappers over two platform calls: reading historical process exit records with fixed
 * arguments, and setting system bar appearance.
 */
package fi.selbenix.maggio.library.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.view.WindowInsetsController

internal object UIUtilsExternalSyntheticApiModelOutline0 {
    fun historicalProcessExitReasons(activityManager: ActivityManager): List<ApplicationExitInfo> =
        activityManager.getHistoricalProcessExitReasons(null, 0, 0)

    fun setSystemBarsAppearance(windowInsetsController: WindowInsetsController, flags: Int) {
        // Only bits within the fixed mask are changed, so caller flags outside it have no effect.
        windowInsetsController.setSystemBarsAppearance(flags, 8)
    }
}
