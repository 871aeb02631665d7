/*
 * Robolectric tests of the home screen: its first start with nothing stored, the back key, the
 * store check and the VPN permission event. Servers is started before each test and the screens
 * are closed after it.
 */
package com.github.shadowsocks.activity

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import app.o2vpn.android.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.SPTool
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.Host
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun servers() = Servers.start()

    @After
    fun close() = closeHomes()

    /**
     * Puts an account body under the key that the other tests change, so it replaces the served
     * subscription.
     */
    private fun account(json: String): JsonObject =
        JsonParser.parseString("""{"SERVICE_ID/SUBSCRIPTION_TOKEN": $json}""").asJsonObject

    @Test
    fun opensWithNothingStored() {
        // An account with no nodes: the screen must finish loading, show 00:00:00 left and ask for
        // a node.
        Servers.subscription.accounts = account("""{"username": "u", "password": "p", "nodes": []}""")
        val activity = startHome().get()
        Host.idleUntil { activity.findViewById<View>(R.id.layout_node_loading).visibility == View.GONE }
        assertEquals("00:00:00", activity.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals(activity.getString(R.string.toast_please_select_a_node),
            activity.findViewById<TextView>(R.id.tv_node_name).text.toString())
    }

    @Test
    fun backClosesDialogThenToastThenLeaves() {
        val activity = launchHome()
        activity.click(R.id.iv)
        // The first back closes the permission dialog and restores the state icon.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.iv_state).visibility)
        // An end time of 0 leaves no time, so the third tap shows a toast. Back then only hides
        // the toast, and the next back leaves the screen.
        SPTool.setSP("KEY_SET_END_TIME", 0L, activity)
        repeat(3) { activity.click(R.id.iv) }
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        idleFor(400)
        assertEquals(View.INVISIBLE, activity.view(R.id.layout_toast_top).visibility)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playStorePropertySentWhenItChanges() {
        // The first launch finds no store and the later ones find it. The property must be logged
        // only on the first launch and at the change, not on the third launch.
        launchHome().finish()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        launchHome().finish()
        launchHome()
        assertEquals(listOf("userProperty source_GooglePlay=no", "userProperty source_GooglePlay=yes"),
            events().filter { it.startsWith("userProperty") })
    }

    @Test
    fun permissionGrantLoggedOnce() {
        val activity = connectHome()
        activity.click(R.id.iv)
        // A non-null prepare result makes consent needed again for the next tap.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        activity.click(R.id.iv)
        activity.click(R.id.tv_authorize)
        Host.answerVpnConsent(activity, true)
        Host.idleUntil { activity.state == BaseService.CONNECTED }
        assertEquals(BaseService.CONNECTED, activity.state)
        // Only one grant event is expected across both connects.
        assertEquals(1, events().count { it == "grantVPNPermission" })
    }
}
