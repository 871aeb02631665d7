/*
 * Holds the process-wide singletons (the application, analytics, a main-thread handler and remote
 * config) and the calls that start, stop and reload the VPN service. onCreate must run before
 * anything reads app or firebaseAnalytics. It also initialises Realm, which every later database
 * call needs.
 */
package com.github.shadowsocks

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnService
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.realm.Realm

class App : Application() {
    companion object {
        lateinit var app: App
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * The last state the service reported to the home screen; one of the BaseService states.
         */
        var state = BaseService.IDLE
    }

    /**
     * Created on first use; anything posted to it runs on the main thread.
     */
    val handler by lazy { Handler(Looper.getMainLooper()) }
    val remoteConfig: FirebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    override fun onCreate() {
        super.onCreate()
        app = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        Realm.init(this)
    }

    /**
     * Starts the VPN for the checked node. Stop and reload go to the running service as broadcasts,
     * so they do nothing when it is not running.
     */
    fun startService() {
        // Goes through onStartCommand, which starts the runner only when the service is not
        // already connecting or connected.
        startService(Intent(this, VpnService::class.java))
    }

    fun stopService() = sendBroadcast(Intent(BaseService.ACTION_CLOSE).setPackage(packageName))

    fun reloadService() = sendBroadcast(Intent(BaseService.ACTION_RELOAD).setPackage(packageName))
}
