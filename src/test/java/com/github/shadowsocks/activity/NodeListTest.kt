/*
 * Robolectric tests of the node list screen opened from the home screen. They cover the stored
 * nodes and their check marks, selecting a node, the delay test, a failed refresh and the back
 * key. Node objects are read from the list's adapter; row views are read after populating the
 * list.
 */
package com.github.shadowsocks.activity

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.o2vpn.android.R
import com.github.shadowsocks.realm.NodesItemRealm
import com.github.shadowsocks.realm.O2RealmTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.HostVpnBuilder
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class NodeListTest {
    @Before
    fun servers() = Servers.start()

    @After
    fun close() = closeHomes()

    /**
     * Taps the node row of the home screen and starts the screen it asks for.
     */
    private fun openList(activity: HomeActivity): NodeListActivity {
        activity.click(R.id.layout_node)
        // The list screen is built from the intent the home screen started, so it gets the extras
        // the app really sends.
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(NodeListActivity::class.java, intent).setup().get()
    }

    private val NodeListActivity.list get() = findViewById<ListView>(R.id.swipeListView)

    /**
     * Picks from the node objects the adapter holds by name, and throws if none matches.
     */
    private fun NodeListActivity.node(name: String) =
        (0 until list.adapter.count).map { list.adapter.getItem(it) as NodesItemRealm }.first { it.name == name }

    private fun NodeListActivity.row(position: Int): View {
        // Robolectric lays out no rows by itself, so the rows are populated before one is read by
        // position.
        shadowOf(list).populateItems()
        return list.getChildAt(position)
    }

    @Test
    fun listsStoredNodesWithCheckMark() {
        val list = openList(launchHome())
        assertEquals(View.GONE, list.view(R.id.layout_no_node).visibility)
        assertEquals("Tokyo 1", (list.row(0).findViewById<TextView>(R.id.tv_name)).text.toString())
        // The first row is the checked node and shows the checked icon; the second row shows the
        // normal one.
        assertEquals(R.drawable.ic_node_checked, shadowOf(list.row(0).findViewById<ImageView>(R.id.iv_cb).drawable).createdFromResId)
        assertEquals(R.drawable.ic_node_normal, shadowOf(list.row(1).findViewById<ImageView>(R.id.iv_cb).drawable).createdFromResId)
    }

    @Test
    fun selectingNodeStoresItAndReloadsConnectedVpn() {
        val activity = connectHome()
        val list = openList(activity)
        // Row 1 is Singapore 1. Choosing it must store the check, update the shown copies and,
        // after a pause, rebuild the connected VPN with the new session.
        list.list.performItemClick(list.row(1), 1, 1)
        assertEquals("Singapore 1", O2RealmTool.getCheckedNodeItem()!!.name)
        assertTrue(list.node("Singapore 1").isChecked && !list.node("Tokyo 1").isChecked)
        idleFor(500)
        Host.idleUntil { HostVpnBuilder.established.session == "Singapore 1" }
        assertEquals("Singapore 1", HostVpnBuilder.established.session)
        // Tapping the checked node again must not log a second selection.
        list.list.performItemClick(list.row(1), 1, 1)
        assertEquals(1, events().count { it == "nodeSelected" })
        list.finish()
        // Resuming the home screen must show the new node's name.
        home.pause().resume()
        assertEquals("Singapore 1", activity.text(R.id.tv_node_name))
    }

    @Test
    fun delayTestShowsDelayOrTimeout() {
        val list = openList(launchHome())
        Host.idleUntil { list.node("Tokyo 1").ping.endsWith("ms") }
        // Frankfurt 1 is expected to stay Loading until its test times out, so the wait allows
        // 8000.
        assertEquals("Loading", list.node("Frankfurt 1").ping)
        Host.idleUntil(8000) { list.node("Frankfurt 1").ping != "Loading" }
        assertTrue(list.node("Tokyo 1").ping.matches(Regex("\\d+ms")))
        assertEquals(list.getString(R.string.text_timeout), list.node("Frankfurt 1").ping)
        // A measured delay shows icon_single4 and a timeout shows icon_single0.
        assertEquals(R.drawable.icon_single4, shadowOf(list.row(0).findViewById<ImageView>(R.id.iv_ping).drawable).createdFromResId)
        assertEquals(R.drawable.icon_single0, shadowOf(list.row(2).findViewById<ImageView>(R.id.iv_ping).drawable).createdFromResId)
        // The delay button must be enabled again once all tests end.
        assertTrue(list.view(R.id.layout_test_delay).isEnabled)
    }

    @Test
    fun refreshFailureShowsFailedToast() {
        val list = openList(launchHome())
        // Removing the account from the served data makes the refresh fail.
        Servers.subscription.accounts.remove("SERVICE_ID/SUBSCRIPTION_TOKEN")
        list.click(R.id.layout_refresh)
        Host.idleUntil { list.text(R.id.tv_msg) == list.getString(R.string.text_update_node_failed) }
        assertEquals(list.getString(R.string.text_update_node_failed), list.text(R.id.tv_msg))
        // Refresh must be enabled again after the failure.
        assertTrue(list.view(R.id.layout_refresh).isEnabled)
    }

    @Test
    fun backClosesToastFirst() {
        val list = openList(launchHome())
        list.click(R.id.layout_refresh)
        // The refresh toast is showing, so the first back hides it and the second leaves the
        // screen.
        list.onBackPressed()
        assertEquals(false, list.isFinishing)
        idleFor(400)
        assertEquals(View.INVISIBLE, list.view(R.id.layout_toast_top).visibility)
        list.onBackPressed()
        assertTrue(list.isFinishing)
    }
}
