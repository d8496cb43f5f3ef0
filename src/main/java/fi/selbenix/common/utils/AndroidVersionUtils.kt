/*
 * Calls Android APIs whose signatures changed or were deprecated at API 33 (Tiramisu). Where a
 * newer overload exists, it is picked when Build.VERSION.SDK_INT is at least 33, and the older
 * call is used otherwise. The object's JvmStatic helpers cover package and application info,
 * preferences, connectivity, notifications, display and handlers. The top-level extensions read
 * typed values from Bundle and Intent and stop foreground services. No helper keeps state, so they
 * can be called in any order.
 */
package fi.selbenix.common.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Display
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.Serializable

/*
 * Helpers that use the Android 13 (API 33) API where available and fall back to the
 * older API on earlier versions.
 */
object AndroidVersionUtils {
    /**
     * Opens the file named by preferencesName in private mode, so it reads the same
     * "<packageName>_preferences" store that the default preferences use.
     */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)

    /**
     * Name of the app's default shared preferences file.
     */
    @SuppressLint("ApplySharedPref")
    @JvmStatic
    fun preferencesName(context: Context): String = "${context.packageName}_preferences"

    /**
     * Flags 0 request no optional fields. The !! turns a null platform result into a
     * NullPointerException rather than returning null.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    @JvmStatic
    fun packageInfo(context: Context): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )!!
        } else {
            context.packageManager.getPackageInfo(context.packageName, 0)!!
        }

    /**
     * Looper.myLooper() is null on a thread without a looper, so the !! throws there; call this
     * only from a thread that runs a looper, such as the main thread.
     */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper()!!)

    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun applicationInfo(context: Context, flags: Int? = null): ApplicationInfo {
        // A null flags argument becomes 0 in both branches. On API 33 and above, the int is
        // widened to Long because ApplicationInfoFlags.of takes a long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.applicationInfo.packageName,
                PackageManager.ApplicationInfoFlags.of((flags ?: 0).toLong()),
            )!!
        } else {
            context.packageManager.getApplicationInfo(context.packageName, flags ?: 0)!!
        }
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.activeNetworkInfo.run {
            // run is applied to a nullable NetworkInfo, so when there is no active network the
            // this != null check returns false before isConnected is read.
            this != null && isConnected && type == ConnectivityManager.TYPE_MOBILE
        }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.activeNetworkInfo.run {
            // Unlike the cellular check, a network that is still connecting also counts as
            // available, and its type does not matter.
            this != null && isConnectedOrConnecting
        }

    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, the result only reflects whether the runtime POST_NOTIFICATIONS
            // permission is granted. Below 33, no such permission exists, so NotificationManager
            // reports the user's notification setting.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.areNotificationsEnabled()
        }

    /**
     * The as? cast and ?. make the result null when the context does not return a WindowManager.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun display(context: Context): Display? =
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

    @JvmStatic
    fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())
}

/**
 * The reified as? cast returns null both when the key is missing and when the stored value is not
 * a T.
 */
@Suppress("DEPRECATION")
inline fun <reified T> Bundle.getCompat(key: String): T? = get(key) as? T

@Suppress("DeprecatedCallableAddReplaceWith")
@Deprecated("Use official getSerializable on Bundle")
@SuppressLint("NewApi")
inline fun <reified T : Serializable> Bundle.serializableCompat(key: String): T? {
    // On API 33 and above, the overload that takes a Class is used. Below 33, the untyped value is
    // cast with as?, so a value of another type yields null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, T::class.java)
    } else {
        getSerializable(key) as? T
    }
}

@Deprecated("Use official getParcelable on Bundle")
@SuppressLint("NewApi")
inline fun <reified T : Parcelable> Bundle.parcelableCompat(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, T::class.java)
    } else {
        getParcelable(key) as? T
    }
}

@Deprecated("Use official getParcelable on Bundle")
@SuppressLint("NewApi")
inline fun <reified T : Parcelable> Bundle.parcelableArrayListCompat(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, T::class.java)
    } else {
        getParcelableArrayList(key)
    }
}

@Deprecated("Use official getParcelableExtra")
@SuppressLint("NewApi")
inline fun <reified T : Parcelable> Intent.parcelableExtraCompat(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        getParcelableExtra(key)
    }
}

@Deprecated("Use official getSerializableExtra")
@SuppressLint("NewApi")
inline fun <reified T : Serializable> Intent.serializableExtraCompat(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, T::class.java)
    } else {
        getSerializableExtra(key) as? T
    }
}

@Suppress("DEPRECATION")
fun Service.stopForegroundCompat(removeNotification: Boolean) {
    // true maps to STOP_FOREGROUND_REMOVE, which drops the notification. false maps to
    // STOP_FOREGROUND_DETACH, which keeps the notification shown after the service leaves the
    // foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        stopForeground(
            if (removeNotification) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH,
        )
    } else {
        stopForeground(removeNotification)
    }
}
