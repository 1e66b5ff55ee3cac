/*
 * A default-network callback registered at construction shares one flag between onLost and
 * onAvailable; unregister removes that same callback object.
 */
package io.evbenor.core.controllers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.evbenor.core.platform.IDytePlatformUtilsProvider

/**
 * Calls [onConnectionChanged] when the device's network comes back after it was lost, so the
 * meeting can reconnect its sockets, until [unregister].
 */
internal class PlatformConnectionChangeListener(
    provider: IDytePlatformUtilsProvider,
    private val onConnectionChanged: () -> Unit,
) {
    private var lost = false

    private val connectivityManager = (provider.platformUtils.androidApplicationContext as Context)
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            lost = true
        }

        override fun onAvailable(network: Network) {
            // Android calls onAvailable right after registration when a network is up; lost is
            // still false then, so nothing fires.
            if (lost) {
                // The flag is cleared before the call, so several onAvailable calls after one loss
                // fire it only once.
                lost = false
                onConnectionChanged()
            }
        }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun unregister() = connectivityManager.unregisterNetworkCallback(callback)
}
