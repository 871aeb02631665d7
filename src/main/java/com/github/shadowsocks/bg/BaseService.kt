/*
 * Shared constants: the state numbers sent to service callbacks and the two broadcast actions the
 * running service listens for.
 */
package com.github.shadowsocks.bg

object BaseService {
    const val IDLE = 0
    const val CONNECTING = 1
    const val CONNECTED = 2
    const val STOPPING = 3
    const val STOPPED = 4

    const val ACTION_CLOSE = "app.o2vpn.android.CLOSE"
    const val ACTION_RELOAD = "app.o2vpn.android.RELOAD"

    /**
     * The app only has the VPN service, so connecting always asks for the VPN permission first.
     */
    const val usingVpnMode = true
}
