/*
 * Ties a screen to the VPN service over a bound connection. A screen implements Interface and opts
 * into a callback or death notice by overriding its defaults. It gets its one connection from the
 * connections map. connect binds with the service action, onServiceConnected registers the
 * callback and links for death, and disconnect undoes each step. The map holds screens weakly, so
 * a connection goes away together with its screen.
 */
package com.github.shadowsocks

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.VpnService
import java.util.WeakHashMap

/**
 * Binds the VPN service for one screen, registers the screen's callback with it and hands the
 * service's connection events on to the screen.
 */
class ShadowsocksConnection(private val instance: Interface) : ServiceConnection {
    interface Interface : IBinder.DeathRecipient {
        val serviceCallback: IShadowsocksServiceCallback? get() = null
        val listenForDeath: Boolean get() = false
        /**
         * The first access creates the connection and later accesses return the same object.
         */
        val connection: ShadowsocksConnection get() = connections.getOrPut(this) { ShadowsocksConnection(this) }
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        override fun binderDied() {}
    }

    companion object {
        private val connections = WeakHashMap<Interface, ShadowsocksConnection>()
        /**
         * Sent as the bind action so that the service returns its own binder rather than the
         * platform VPN binder.
         */
        const val ACTION_SERVICE = "app.o2vpn.android.SERVICE"
    }

    private var connectionActive = false
    private var binder: IBinder? = null
    var service: IShadowsocksService? = null

    /**
     * Kept by the screen while it is in front. The service sends no traffic updates: the home screen
     * reads the byte counters itself.
     */
    var listeningForBandwidth = false

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        if (instance.listenForDeath) binder.linkToDeath(instance, 0)
        val service = IShadowsocksService.Stub.asInterface(binder)
        this.service = service
        // The callback is registered before the screen is told, so every state change after this
        // point reaches it.
        instance.serviceCallback?.let { service.registerCallback(it) }
        instance.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        instance.onServiceDisconnected()
        service = null
        binder = null
    }

    private fun unregisterCallback() {
        val cb = instance.serviceCallback ?: return
        // The service may already be gone when this runs, so any failure is ignored.
        try {
            service?.unregisterCallback(cb)
        } catch (e: Exception) {
        }
    }

    /**
     * The default context is the screen itself, so a screen that is not a Context must pass one.
     * BIND_AUTO_CREATE creates the service without starting its runner, so its state stays IDLE
     * until App.startService.
     */
    fun connect(context: Context = instance as Context) {
        if (connectionActive) return
        connectionActive = true
        context.bindService(Intent(context, VpnService::class.java).setAction(ACTION_SERVICE), this,
            Context.BIND_AUTO_CREATE)
    }

    /**
     * Each step tolerates a half-made connection. An unbound connection or a missing death link
     * throws, and those exceptions are ignored, so calling this twice is harmless.
     */
    fun disconnect(context: Context = instance as Context) {
        unregisterCallback()
        if (connectionActive) try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {
        }
        connectionActive = false
        if (instance.listenForDeath) try {
            binder?.unlinkToDeath(instance, 0)
        } catch (e: NoSuchElementException) {
        }
        binder = null
        service = null
    }
}
