/*
 * Watches device connectivity through a ConnectivityManager callback and forwards availability
 * changes to an optional listener. initNetworkStatus, also reached through startMonitoring, builds
 * the callback and registers it. Only onAvailable and onLost reach the listener and checkNetWork;
 * the other callbacks just log.
 */
package com.tortetra.apm

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkRequest
import android.os.Build

import com.tortetra.common.util.Logger

class NetworkStatusManager constructor(var context: Context, var listener: NetWorkListener?) {
    private val tag = "NetworkStatusManager"
    /**
     * Starts false and becomes true on the first onAvailable callback.
     */
    var networkOk = false

    fun startMonitoring() {
        initNetworkStatus()
    }

    //检查网络情况
    private fun checkNetWork(netOk: Boolean) {
        try {
            if (netOk) {
                Logger.debug(tag, "checkNetWorkInfo 网络正常")
                networkOk = true
            } else {
                Logger.debug(tag, "checkNetWorkInfo 网络出错")
            }
        } catch (e: Exception) {
            Logger.debug(tag, " checkNetWorkInfo send network braodcast error " + e.message)
            Logger.logException(e)
        }
    }

    /**
     * The suppression covers the ACCESS_NETWORK_STATE check that registering callbacks performs;
     * this class does not check that permission itself.
     */
    @SuppressLint("MissingPermission")
    fun initNetworkStatus() {
        Logger.debug(tag, "initNetWorkStatus context $context ,netWorkListener = $listener")
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            //这里采用的是回调的方式判断网络状态
            val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Logger.debug(tag, "networkCallback onAvailable network = $network")
                    // The listener is notified before networkOk is updated, so a listener that
                    // reads networkOk here still sees the old value on the first connection.
                    listener?.onNetworkAvailable()
                    checkNetWork(true)
                }

                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    super.onBlockedStatusChanged(network, blocked)
                    Logger.debug(tag, "networkCallback onBlockedStatusChanged network = $network ,blocked = $blocked")
                }

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties)
                }

                override fun onLosing(network: Network, maxMsToLive: Int) {
                    super.onLosing(network, maxMsToLive)
                    Logger.debug(tag, "networkCallback onLosing network = $network ,maxMsToLive = $maxMsToLive")
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    listener?.onNetworkLost()
                    checkNetWork(false)
                    Logger.debug(tag, "networkCallback onLost network = $network")
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    Logger.debug(tag, "networkCallback onUnavailable")
                }
            }
            // On O and later the callback follows only the system's default network; below O it
            // gets events for every network that matches a default NetworkRequest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                Logger.debug(tag, "initNetWorkStatus Android O")
            } else {
                val request = NetworkRequest.Builder().build()
                Logger.debug(tag, "initNetWorkStatus Android LOLLIPOP")
                connectivityManager.registerNetworkCallback(request, networkCallback)
            }
        } catch (e: Exception) {
            // A failure while getting the service or registering is only logged; networkOk then
            // stays false and the listener is never called.
            Logger.debug(tag, "init error " + e.message)
        }
    }

    /**
     * The callbacks use listener?., so after this they keep running and updating networkOk but
     * notify no one.
     */
    fun clearListener() {
        listener = null
    }

    interface NetWorkListener {
        fun onNetworkChanged()
        fun onNetworkAvailable()
        fun onNetworkLost()
    }
}
