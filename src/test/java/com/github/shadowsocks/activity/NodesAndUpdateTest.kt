package com.github.shadowsocks.activity

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import app.o2vpn.android.R
import com.github.shadowsocks.realm.NodesRealm
import com.github.shadowsocks.realm.O2RealmTool
import com.github.shadowsocks.utils.OkHttpUtils
import com.github.shadowsocks.utils.SPTool
import com.google.gson.JsonParser
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Host
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class NodesAndUpdateTest {
    @Before
    fun servers() = Servers.start()

    @After
    fun close() = closeHomes()

    /**
     * A getter, so each use rereads the store after the latest fetch; the !! fails the test when
     * nothing has been stored yet.
     */
    private val nodes get() = O2RealmTool.queryNodesBean()!!.nodes

    /**
     * Replaces every DNS record with one TXT record under android.update.app.example. In the
     * records these tests give, the first field is the version that a refusal stores and the
     * second is the text the dialog shows; 2 gets an offer and 1 gets none.
     */
    private fun version(record: String) {
        Servers.dns.records = JsonParser.parseString("""{"android.update.app.example": ["$record"]}""").asJsonObject
    }

    @Test
    fun fetchKeepsHttpsNodesAndChecksOne() {
        val activity = launchHome()
        // The names come in the subscription data's order (Tokyo, Singapore, Frankfurt), and after
        // a fresh fetch only the first is checked.
        assertEquals(listOf("Tokyo 1", "Singapore 1", "Frankfurt 1"), nodes.map { it.name })
        assertEquals(listOf("Tokyo 1"), nodes.filter { it.isChecked }.map { it.name })
        assertEquals("Tokyo 1", activity.text(R.id.tv_node_name))
    }

    @Test
    fun refetchKeepsCheckedAndFavouriteFlagsByName() {
        val activity = launchHome()
        O2RealmTool.updateCheckedNodeItem("Frankfurt 1")
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.where(NodesRealm::class.java).findFirst()!!.nodes.first { it.name == "Singapore 1" }.isFavorite = true
        }
        val account = Servers.subscription.accounts.getAsJsonObject("SERVICE_ID/SUBSCRIPTION_TOKEN")
        // Moves Tokyo 1 from the front to the end, so the refetch returns Singapore 1, Frankfurt
        // 1, Tokyo 1.
        account.getAsJsonArray("nodes").apply { add(remove(0)) }
        // The activity serves both as the context and as the callback, so the refetched list
        // reaches the screen.
        OkHttpUtils.instance.getNodes(activity, activity)
        Host.idleUntil { activity.text(R.id.tv_node_name) == "Frankfurt 1" }
        assertEquals(listOf("Singapore 1", "Frankfurt 1", "Tokyo 1"), nodes.map { it.name })
        // Had the flags stayed at their old positions, the check would now sit on Tokyo 1 at index
        // 2 and the favourite on Frankfurt 1 at index 1; the expected lists show that both
        // followed the names instead.
        assertEquals(listOf(false, true, false), nodes.map { it.isChecked })
        assertEquals(listOf(true, false, false), nodes.map { it.isFavorite })
        assertEquals("Frankfurt 1", activity.text(R.id.tv_node_name))
    }

    @Test
    fun unknownAccountGivesServerMessage() {
        val activity = launchHome()
        // With the account gone, the subscription server answers 404 with {"message":"Subscription
        // not found"}, and that message reaches the callback with type GET_SERVICES_PROFILE and
        // code 1.
        Servers.subscription.accounts.remove("SERVICE_ID/SUBSCRIPTION_TOKEN")
        var result: String? = null
        OkHttpUtils.instance.getNodes(activity, object : OkHttpUtils.HttpCallback {
            override fun callback(type: String, code: Int, message: String) {
                result = "$type $code $message"
            }
        })
        Host.idleUntil { result != null }
        assertEquals("GET_SERVICES_PROFILE 1 Subscription not found", result)
    }

    @Test
    fun failedFetchWithNoNodeIsRetriedAfterFifteenSeconds() {
        // Removed before the launch, so the first fetch fails while no node is stored.
        Servers.subscription.accounts.remove("SERVICE_ID/SUBSCRIPTION_TOKEN")
        val activity = startHome().get()
        // Counts fetch attempts by their log line under the OkHttpUtils tag.
        val fetches = { ShadowLog.getLogsForTag("OkHttpUtils").count { it.msg == "getProductNodes..........." } }
        // A condition that never holds just runs the looper for the full second.
        Host.idleUntil(1000) { false }
        assertEquals(1, fetches())
        // Puts the account back, so the next attempt succeeds.
        Servers.start()
        idleFor(15000)
        Host.idleUntil { activity.text(R.id.tv_node_name) == "Tokyo 1" }
        assertEquals(2, fetches())
        assertEquals(View.GONE, activity.view(R.id.layout_node_loading).visibility)
    }

    @Test
    fun newerVersionWhileConnectedOffersUpgradeUntilLater() {
        version("2|New nodes.|https://example.invalid/app")
        val activity = connectHome()
        Host.idleUntil { activity.view(R.id.layout_dialog).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.title_upgrade), activity.text(R.id.tv_title))
        assertEquals("New nodes.", activity.text(R.id.tv_content))
        // Refusing stores the offered version "2", and the second checkVersion with the same
        // record leaves the dialog hidden.
        activity.click(R.id.tv_later)
        assertEquals("2", SPTool.getSP("KEY_REFUSE_UPGRADE_VERSIONS", "", activity))
        OkHttpUtils.instance.checkVersion(activity, activity)
        Host.idleUntil(1000) { false }
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
    }

    @Test
    fun sameOrOlderVersionOffersNothing() {
        version("1|Old.|https://example.invalid/app")
        val activity = connectHome()
        // Gives the version check a second to run; record 1 offers nothing.
        Host.idleUntil(1000) { false }
        assertEquals(View.GONE, activity.view(R.id.layout_dialog).visibility)
    }

    @Test
    fun offlineStartShowsNetworkErrorAndRetryLoadsNodes() {
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val activity = startHome().get()
        assertEquals(View.VISIBLE, activity.view(R.id.layout_network_error).visibility)
        // With no node fetched, the name field shows the select-a-node prompt.
        assertEquals(activity.getString(R.string.toast_please_select_a_node), activity.text(R.id.tv_node_name))
        connectivity.setActiveNetworkInfo(network)
        activity.click(R.id.tv_retry)
        Host.idleUntil { activity.text(R.id.tv_node_name) == "Tokyo 1" }
        assertEquals(View.GONE, activity.view(R.id.layout_network_error).visibility)
        assertEquals("Tokyo 1", activity.text(R.id.tv_node_name))
    }
}
