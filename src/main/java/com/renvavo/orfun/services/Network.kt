/*
 * Reports online only when an active network exists and says it is connected; no active network
 * means offline.
 */
package com.renvavo.orfun.services

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device has a connected network. */
class Network(private val context: Context) {
    fun isOnline(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
