/*
 * Checks when the rating dialog (layout_rating_dialog) shows after a connect, given preferences
 * written before the launch: the install time, the installed-version record, the ad and connect
 * counts, and the time of the last refusal. Times are seconds since the epoch, as now and day are.
 * The DNS records are emptied before each test so that the version check finds nothing.
 */
package com.github.shadowsocks.activity

import android.view.View
import app.o2vpn.android.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.SPTool
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.Servers

@RunWith(RobolectricTestRunner::class)
class RatingTest {
    private val now = System.currentTimeMillis() / 1000
    private val day = 24 * 3600L

    @Before
    fun servers() {
        Servers.start()
        Servers.dns.records = JsonObject()
    }

    @After
    fun close() = closeHomes()

    /**
     * Writes the preferences to the application before connectHome launches, so the first launch
     * already reads them.
     */
    private fun connectWith(vararg prefs: Pair<String, Any>): HomeActivity {
        for ((key, value) in prefs) SPTool.setSP(key, value, RuntimeEnvironment.getApplication())
        return connectHome()
    }

    private fun HomeActivity.ratingShown() = view(R.id.layout_rating_dialog).visibility == View.VISIBLE

    @Test
    fun promptsAfterSevenDaysOnlyWithoutRefusal() {
        // Eight days since install is enough on its own.
        assertTrue(connectWith("KEY_INSTALL_TIME" to now - 8 * day).ratingShown())
    }

    @Test
    fun promptsOnceForANewVersionCode() {
        // The record "0|" gains "1|" on this launch, and the prompt shows with it.
        val activity = connectWith("KEY_INSTALLED_VERSION" to "0|")
        assertTrue(activity.ratingShown())
        assertEquals("0|1|", SPTool.getSP("KEY_INSTALLED_VERSION", "", activity))
    }

    @Test
    fun promptsAfterFiveAdsAndThirdConnect() {
        val activity = connectWith("KEY_WATCH_ADS_SUCCESS_TIMES" to 5, "KEY_CONNECT_VPN_SUCCESS_TIMES" to 2)
        assertTrue(activity.ratingShown())
        assertEquals(3, SPTool.getSP<Int>("KEY_CONNECT_VPN_SUCCESS_TIMES", 0, activity))
    }

    @Test
    fun promptsAgainThirtyDaysAfterRefusal() {
        // A refusal 31 days old no longer holds the prompt back.
        assertTrue(connectWith("KEY_REFUSE_RATING_TIME" to now - 31 * day, "KEY_INSTALL_TIME" to now - 60 * day).ratingShown())
    }

    @Test
    fun staysQuietWithinThirtyDaysOfRefusal() {
        // Every other trigger is set, yet a refusal 29 days old keeps the dialog hidden.
        val activity = connectWith("KEY_REFUSE_RATING_TIME" to now - 29 * day, "KEY_INSTALL_TIME" to now - 60 * day,
            "KEY_INSTALLED_VERSION" to "0|", "KEY_WATCH_ADS_SUCCESS_TIMES" to 5, "KEY_CONNECT_VPN_SUCCESS_TIMES" to 3)
        assertEquals(false, activity.ratingShown())
    }

    @Test
    fun rateNowOpensStoreAndEndsReminders() {
        val activity = connectWith("KEY_INSTALL_TIME" to now - 8 * day)
        // Rate now clears KEY_NEED_REMIND_RATING and starts a view of the package's Play Store
        // page.
        activity.click(R.id.tv_rating_now)
        assertEquals(false, SPTool.getSP("KEY_NEED_REMIND_RATING", true, activity))
        assertEquals("https://play.google.com/store/apps/details?id=app.o2vpn.android",
            shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(false, activity.ratingShown())
    }

    @Test
    fun laterCloseAndBackRecordARefusal() {
        // Runs each of the three dismissals on a fresh launch.
        for (dismiss in listOf<(HomeActivity) -> Unit>({ it.click(R.id.tv_rating_later) },
                { it.click(R.id.layout_rating_close) }, { it.onBackPressed() })) {
            val activity = connectWith("KEY_INSTALL_TIME" to now - 8 * day, "KEY_REFUSE_RATING_TIME" to 0L)
            dismiss(activity)
            assertEquals(false, activity.ratingShown())
            assertTrue(SPTool.getSP("KEY_REFUSE_RATING_TIME", 0L, activity) >= now)
            // Taps the connect button again and waits for STOPPED before finishing, so the next
            // round connects from a stopped service.
            activity.click(R.id.iv)
            Host.idleUntil { activity.state == BaseService.STOPPED }
            activity.finish()
        }
    }
}
