/*
 * Locks phones to portrait and lets other devices rotate freely. The choice is made from the
 * device_type string resource each time an activity is created.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.maggio.library.standalone.R

abstract class OrientationControlActivity : AppCompatActivity() {
    private val isPhone: Boolean
        get() {
            // The resource is read on every access. Only the exact value "phone" counts as a
            // phone.
            val deviceType = resources.getString(R.string.device_type)
            return "phone" == deviceType
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs right after super.onCreate, so a subclass that changes orientation later in its own
        // onCreate overrides this default.
        setDefaultOrientationSupport()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun setDefaultOrientationSupport() {
        if (isPhone) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            enableFullOrientationSupport()
        }
    }

    fun enableFullOrientationSupport() {
        // UNSPECIFIED lets the system choose the orientation. Subclasses can call this to lift the
        // portrait lock on phones.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }
}
