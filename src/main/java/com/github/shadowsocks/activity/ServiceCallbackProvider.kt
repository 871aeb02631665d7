/*
 * Each invocation builds a new service callback stub tied to one HomeActivity. The traffic
 * callbacks do nothing. State changes are posted to the app handler, where CONNECTED and STOPPED
 * first send an analytics event and every state is then passed to changeState.
 */
package com.github.shadowsocks.activity

import android.os.Bundle
import com.github.shadowsocks.App
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.Events
import com.github.shadowsocks.utils.TrafficUtils
import java.util.Locale

class ServiceCallbackProvider(private val activity: HomeActivity) :
    () -> IShadowsocksServiceCallback.Stub {
    override fun invoke() = object : IShadowsocksServiceCallback.Stub() {
        override fun trafficUpdated(profileId: Long, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {}
        override fun trafficPersisted(profileId: Long) {}
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            // Posting moves the event sending and the activity update off the calling thread and
            // onto the handler's thread.
            App.app.handler.post {
                if (state == BaseService.CONNECTED) {
                    Events.customEvent("VPNConnected")
                } else if (state == BaseService.STOPPED) {
                    val everyConnectedTR = TrafficUtils.getEveryConnectedTR(activity)

                    val bundle = Bundle()
                    // Divides by 1024 squared and formats with two decimals in US locale so the
                    // dot parses back as a double; 1572864 becomes "1.50", stored as 1.5.
                    bundle.putDouble("total_Mb", "%.2f".format(Locale.US, everyConnectedTR / (1024f * 1024f)).toDouble())
                    bundle.putString("totalTest", everyConnectedTR.toString())
                    bundle.putLong("total", everyConnectedTR)
                    Events.customEvent("VPNDisconnected", bundle)
                }
                // Runs for every state, after any event for CONNECTED and STOPPED has been sent.
                activity.changeState(state, msg, true)
            }
        }
    }
}
