/*
 * Reports internet connectivity on demand and, while monitoring is enabled, as a stream of changes
 * driven by connectivity broadcasts. The receiver hands each broadcast to updateListener, which
 * checks it against the cached isConnected flag and publishes true or false on the subject exposed
 * as connectionListener. Turning monitoring on or off registers or unregisters the receiver with
 * the context, so it stays registered until monitoring is turned off.
 */
package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

public class NetworkStateProvider(
    private val context: Context,
    private var monitorConnectionState: Boolean = false
) {

    /**
     * Connection listener publisher, publishes true if the internet connection became available,
     * false if it's lost
     */
    public val connectionListener: Observable<Boolean>
        get() = connectionListenerSubject

    /**
     * Broadcast receiver for getting updates of the connection state while monitoring is enabled
     */
    private val connectivityBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let { updateListener(it) }
            }
        }

    private val connectionListenerSubject: PublishSubject<Boolean> = PublishSubject.create()

    /**
     * Seeded from the state at construction, so a broadcast that arrives while already connected
     * publishes nothing.
     */
    private var isConnected = isInternetConnectionAvailable()

    /**
     * Controls whether the network state provider monitors the connection state using
     * BroadcastReceiver
     */
    public var isMonitoringEnabled = false
        set(value) {
            // Ignores repeated values, so the receiver is registered or unregistered only on a
            // real change.
            if (value == field) return
            field = value
            if (value) {
                Log.debug { "Monitoring internet connection state" }
                context.registerReceiver(
                    connectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
            else {
                Log.debug { "Stopping monitoring of internet connection state" }
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }

    init {
        // Runs after the fields above are set, so the receiver and subject already exist when
        // registration happens; passing false does nothing because the field starts false.
        isMonitoringEnabled = monitorConnectionState
    }

    private fun updateListener(intent: Intent) {
        // A loss broadcast publishes false every time, even when already disconnected, while any
        // other broadcast publishes true only after a loss. For example, two losses and then a
        // reconnect emit false, false, true.
        if (intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug { "Internet connection lost" }
            isConnected = false
            connectionListenerSubject.onNext(false)
        }
        else {
            if (!isConnected) {
                Log.debug { "Regained internet connection" }
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
    }

    @SuppressLint("MissingPermission")
    public fun isInternetConnectionAvailable(): Boolean {
        return isInternetConnectionAvailable(context)
    }

    public fun isWifiAvailable(): Boolean {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi can be enabled yet not joined to any network, which shows as networkId -1.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

    public companion object {
        @SuppressLint("MissingPermission")
        public fun isInternetConnectionAvailable(context: Context): Boolean {
            return try {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                // A missing active network counts as not connected.
                activeNetworkInfo?.isConnectedOrConnecting ?: false
            }
            catch (e: Throwable) {
                Log.warn(e)
                // Any exception turns into null, which the elvis operator maps to true, so an
                // error reads as connected.
                null
            } ?: true
        }
    }
}
