/*
 * Robolectric tests of connecting and disconnecting from the home screen, with Servers started
 * before each test and the home screens closed after it. They drive the screen by clicks and
 * answer the VPN consent. They then check the state, the session the VPN was built with, the
 * visible views and the logged analytics events.
 */
package com.github.shadowsocks.activity

import android.view.View
import app.o2vpn.android.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.utils.TrafficUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.HostContextImpl
import stubs.HostTrafficStats
import stubs.HostVpnBuilder
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @Before
    fun servers() = Servers.start()

    @After
    fun close() = closeHomes()

    @Test
    fun connectsAfterConsent() {
        val activity = connectHome()
        assertEquals(BaseService.CONNECTED, activity.state)
        assertEquals("Tokyo 1", HostVpnBuilder.established.session)
        assertEquals(View.VISIBLE, activity.view(R.id.lav_download).visibility)
        assertEquals(View.GONE, activity.view(R.id.iv_state).visibility)
        assertTrue(events().contains("VPNConnected"))
    }

    @Test
    fun secondTapDisconnects() {
        val activity = connectHome()
        // 3 MiB and 1 MiB counted for the app's uid add up to 4194304 bytes. The disconnect event
        // logs this as total_Mb 4.0, which is 4194304 / 1048576.
        HostTrafficStats.count(TrafficUtils.getUid(activity), 3 * 1024 * 1024, 1024 * 1024)
        activity.click(R.id.iv)
        Host.idleUntil { activity.state == BaseService.STOPPED }
        // After stopping, the download figure resets to 0.00.
        assertEquals("0.00", activity.text(R.id.tv_download))
        assertEquals(View.VISIBLE, activity.view(R.id.iv_state).visibility)
        assertTrue(events().contains("VPNDisconnected {total=4194304, totalTest=4194304, total_Mb=4.0}"))
    }

    @Test
    fun refusedConsentAsksAgainAndCloseRestoresStoppedLook() {
        val activity = launchHome()
        activity.click(R.id.iv)
        activity.click(R.id.tv_authorize)
        // Refusing consent brings back the permission dialog instead of closing it; closing the
        // dialog then restores the stopped look.
        Host.answerVpnConsent(activity, false)
        assertEquals(View.VISIBLE, activity.view(R.id.layout_dialog).visibility)
        assertEquals(activity.getString(R.string.title_request_permission), activity.text(R.id.tv_title))
        activity.click(R.id.layout_close)
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.iv_state).visibility)
        assertEquals(View.GONE, activity.view(R.id.lottie_shu).visibility)
    }

    @Test
    fun noCheckedNodeShowsToast() {
        // Emptying the account's node list leaves no node to check, so a tap shows a toast instead
        // of asking for consent.
        Servers.subscription.accounts.getAsJsonObject("SERVICE_ID/SUBSCRIPTION_TOKEN").add("nodes", com.google.gson.JsonArray())
        val activity = launchHome()
        activity.click(R.id.iv)
        assertEquals(activity.getString(R.string.toast_please_select_a_node), activity.text(R.id.tv_msg))
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
    }

    @Test
    fun noTimeLeftShowsWatchAdsEveryThirdTap() {
        // With no time left, the first two taps must not show the watch-ads message and the third
        // must, without opening the dialog.
        val activity = launchHome(timeLeft = 0)
        val watchAds = activity.getString(R.string.msg_watch_ads)
        repeat(2) { activity.click(R.id.iv) }
        assertTrue(activity.text(R.id.tv_msg) != watchAds)
        activity.click(R.id.iv)
        assertEquals(watchAds, activity.text(R.id.tv_msg))
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
    }

    @Test
    fun deadBinderBindsAgain() {
        val activity = launchHome()
        Host.idleUntil { activity.connection.service != null }
        val before = activity.connection.service
        // Killing the service and reporting binder death must lead to a new binding. The service
        // is only bound, not started, so the state reads IDLE.
        HostContextImpl.kill(VpnService::class.java)
        activity.binderDied()
        Host.idleUntil { activity.connection.service != null && activity.connection.service !== before }
        assertNotSame(before, activity.connection.service)
        assertEquals(BaseService.IDLE, activity.state)
    }
}
