/*
 * Serves two binders: the platform's own for system bindings, and a private one through which
 * screens read the state and register callbacks. A start command or a reload broadcast calls
 * startRunner, which moves the state to CONNECTING and then to CONNECTED once the interface is up.
 * stopRunner closes the interface and passes through STOPPING to STOPPED. Each change goes to
 * every registered callback with the node name and an optional message.
 */
package com.github.shadowsocks.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import app.o2vpn.android.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.realm.O2RealmTool
import com.github.shadowsocks.utils.GMS_GSF_PACKAGES
import com.github.shadowsocks.utils.SPTool
import java.net.InetAddress
import android.net.VpnService as BaseVpnService

/**
 * The VPN service: builds the interface for the checked node and reports each state to the
 * registered callbacks. The packet engine that would carry the interface's traffic is not part of
 * these sources.
 */
class VpnService : BaseVpnService() {
    private var state = BaseService.IDLE
    private var profileName: String? = null
    private var conn: ParcelFileDescriptor? = null
    private val callbacks = RemoteCallbackList<IShadowsocksServiceCallback>()
    /**
     * A start is ignored while connecting or connected; both IDLE and STOPPED allow one.
     */
    private val running get() = state == BaseService.CONNECTED || state == BaseService.CONNECTING

    private val binder = object : IShadowsocksService.Stub() {
        override fun getState() = this@VpnService.state
        override fun registerCallback(cb: IShadowsocksServiceCallback) {
            callbacks.register(cb)
        }
        override fun unregisterCallback(cb: IShadowsocksServiceCallback) {
            callbacks.unregister(cb)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Close and reload do nothing unless the service is connecting or connected. Reload
            // stops and starts again, so the new interface uses the current node and whitelist
            // flag.
            if (!running) return
            stopRunner()
            if (intent.action == BaseService.ACTION_RELOAD) startRunner()
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerReceiver(receiver, IntentFilter().apply {
            addAction(BaseService.ACTION_CLOSE)
            addAction(BaseService.ACTION_RELOAD)
        })
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) startRunner()
        return START_NOT_STICKY
    }

    /**
     * Called when the user withdraws VPN consent or another VPN takes over.
     */
    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        unregisterReceiver(receiver)
        stopRunner()
        callbacks.kill()
        super.onDestroy()
    }

    private fun startRunner() {
        val node = O2RealmTool.getCheckedNodeItem()
        profileName = node?.name
        changeState(BaseService.CONNECTING)
        // CONNECTING is reported first, so a missing node reaches callbacks as CONNECTING, then
        // STOPPING, then STOPPED with the message.
        if (node == null) return stopRunner(getString(R.string.vpn_no_node))
        val builder = Builder()
            .setSession(node.name!!)
            .setMtu(VPN_MTU)
            .addAddress(InetAddress.getByName(PRIVATE_VLAN), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Ads need Google Play services outside the tunnel while the home screen whitelists them.
        if (SPTool.getSP("KEY_NEED_ADD_WHITELIST", false, this)) {
            // A package that is not installed throws NameNotFoundException and is skipped.
            for (pkg in GMS_GSF_PACKAGES) try {
                builder.addDisallowedApplication(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        // establish returns null when the app lacks VPN consent, and the service then stops with a
        // message instead of reporting CONNECTED.
        conn = builder.establish() ?: return stopRunner(getString(R.string.vpn_no_interface))
        changeState(BaseService.CONNECTED)
    }

    private fun stopRunner(msg: String? = null) {
        // Stopping twice, or before any start, reports nothing.
        if (state == BaseService.STOPPED || state == BaseService.IDLE) return
        changeState(BaseService.STOPPING)
        conn?.close()
        conn = null
        changeState(BaseService.STOPPED, msg)
    }

    private fun changeState(s: Int, msg: String? = null) {
        state = s
        // beginBroadcast and finishBroadcast must pair. Callbacks whose process has died are left
        // out of the broadcast.
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) callbacks.getBroadcastItem(i).stateChanged(s, profileName, msg)
        callbacks.finishBroadcast()
    }

    companion object {
        private const val VPN_MTU = 1500
        private const val PRIVATE_VLAN = "172.19.0.1"
    }
}
