package com.github.shadowsocks.activity

import android.view.View
import android.widget.TextView
import app.o2vpn.android.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun servers() = Servers.start()

    private fun account(json: String): JsonObject =
        JsonParser.parseString("""{"SERVICE_ID/SUBSCRIPTION_TOKEN": $json}""").asJsonObject

    @Test
    fun opensWithNothingStored() {
        Servers.subscription.accounts = account("""{"username": "u", "password": "p", "nodes": []}""")
        val activity = Host.launch().get()
        Host.idleUntil { activity.findViewById<View>(R.id.layout_node_loading).visibility == View.GONE }
        assertEquals("00:00:00", activity.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals(activity.getString(R.string.toast_please_select_a_node),
            activity.findViewById<TextView>(R.id.tv_node_name).text.toString())
    }
}
