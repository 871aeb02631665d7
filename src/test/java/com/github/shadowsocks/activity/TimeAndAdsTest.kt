/*
 * Checks the countdown of the time left, the traffic meter, and the ads that add time. The RxJava
 * computation scheduler is replaced with a TestScheduler, so periodic work runs only when tick
 * moves it on, while new-thread work runs at once on the calling thread. tearDown restores both
 * and clears the ad units filled for the test. With no units named in MobileAds.fillForTest, both
 * ad kinds fail with noFill.
 */
package com.github.shadowsocks.activity

import android.content.pm.PackageInfo
import android.view.View
import app.o2vpn.android.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.GMS_GSF_PACKAGES
import com.github.shadowsocks.utils.SPTool
import com.github.shadowsocks.utils.TrafficUtils
import com.github.shadowsocks.utils.getLeftDate
import com.google.android.gms.ads.MobileAds
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.HostTrafficStats
import stubs.HostVpnBuilder
import stubs.Servers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimeAndAdsTest {
    private val clock = TestScheduler()
    private val rewarded = "ca-app-pub-0000000000000000/0000000001"
    private val interstitial = "ca-app-pub-0000000000000000/0000000002"

    @Before
    fun setUp() {
        Servers.start()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() {
        closeHomes()
        RxJavaPlugins.reset()
        MobileAds.fillForTest = emptySet()
    }

    /**
     * Moves the scheduler clock on, then runs the main looper for 300 ms so that what the tick
     * posted reaches the views.
     */
    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        Host.idleUntil(300) { false }
    }

    private fun endTime(activity: HomeActivity) = SPTool.getSP("KEY_SET_END_TIME", 0L, activity)

    @Test
    fun countsDownAndStopsConnectedVpnAtExpiry() {
        val activity = connectHome()
        // An end two wall-clock seconds away, in seconds.
        val end = System.currentTimeMillis() / 1000 + 2
        SPTool.setSP("KEY_SET_END_TIME", end, activity)
        tick(1)
        // Shows 1 or 2 seconds left, depending on where in the current wall second the tick falls.
        assertTrue(activity.text(R.id.tv_time), activity.text(R.id.tv_time).matches(Regex("00:00:0[12]")))
        assertEquals(getLeftDate(endTime(activity)), activity.text(R.id.tv_date))
        // The time left is measured against the wall clock, so the test sleeps past the end before
        // the next tick.
        while (System.currentTimeMillis() / 1000 <= end) Thread.sleep(50)
        tick(1)
        assertEquals("00:00:00", activity.text(R.id.tv_time))
        Host.idleUntil { activity.state == BaseService.STOPPED }
        assertEquals(BaseService.STOPPED, activity.state)
        // At expiry the countdown reads zero, the VPN stops, and the end time is reset to 0.
        assertEquals(0L, endTime(activity))
    }

    @Test
    fun meterFollowsByteCountersEvery3Seconds() {
        val activity = connectHome()
        // Adds 2048 received and 1572864 sent bytes for the app's uid.
        HostTrafficStats.count(TrafficUtils.getUid(activity), 2048, 3 * 512 * 1024)
        tick(1)
        tick(3)
        // 2048 / 1024 = 2.00 KB received and 1572864 / 1024 / 1024 = 1.50 MB sent, so the units
        // step by 1024.
        assertEquals("2.00 KB", activity.text(R.id.tv_download) + activity.text(R.id.tv_download_unit))
        assertEquals("1.50 MB", activity.text(R.id.tv_upload) + activity.text(R.id.tv_upload_unit))
    }

    @Test
    fun unfilledAdsFallBackToInterstitialAndRetryEvery15Seconds() {
        val activity = launchHome()
        assertTrue(events().contains("rewardedAdFailedToLoad_GA {type=noFill}"))
        assertTrue(events().contains("onAdFailedToLoad_GA {type=noFill}"))
        assertEquals(View.VISIBLE, activity.view(R.id.layout_ads_loading).visibility)
        assertEquals(View.GONE, activity.view(R.id.tv_reward).visibility)
        tick(15)
        // Fifteen seconds on, the rewarded ad has been tried a second time and failed again.
        assertEquals(2, events().count { it == "rewardedAdFailedToLoad_GA {type=noFill}" })
    }

    @Test
    fun rewardedAdExtendsTimeFromNowWhenExpired() {
        MobileAds.fillForTest = setOf(rewarded)
        val activity = launchHome(timeLeft = 0)
        // With only the rewarded unit filled, the button offers two hours.
        assertEquals("+2 h", activity.text(R.id.tv_reward))
        activity.click(R.id.tv_reward)
        tick(1)
        // Expired time is extended from now, so two hours less the seconds that passed: 01:59:58
        // up to 02:00:00.
        assertTrue(activity.text(R.id.tv_time).matches(Regex("(01:59:5[89])|(02:00:00)")))
        assertEquals(1, SPTool.getSP<Int>("KEY_WATCH_ADS_SUCCESS_TIMES", 0, activity))
    }

    @Test
    fun interstitialOpeningExtendsTimeFromTheEnd() {
        MobileAds.fillForTest = setOf(interstitial)
        val activity = launchHome(timeLeft = 600)
        val end = endTime(activity)
        // With only the interstitial filled, the button offers one hour.
        assertEquals("+1 h", activity.text(R.id.tv_reward))
        activity.click(R.id.tv_reward)
        // With 600 s still left, the hour is added to the old end, not to now.
        assertEquals(end + 3600, endTime(activity))
    }

    @Test
    fun playServicesWhitelistedWhileAnAdIsToLoadInFront() {
        // Installs the Play services packages so that excluding them from the VPN finds them.
        for (name in GMS_GSF_PACKAGES) shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = name })
        SPTool.setSP("KEY_SET_END_TIME", System.currentTimeMillis() / 1000 + 3600, RuntimeEnvironment.getApplication())
        val controller = startHome()
        val activity = controller.get() as HomeActivity
        assertEquals(true, SPTool.getSP("KEY_NEED_ADD_WHITELIST", false, activity))
        Host.idleUntil { activity.view(R.id.layout_node_loading).visibility == View.GONE }
        activity.click(R.id.iv)
        activity.click(R.id.tv_authorize)
        Host.answerVpnConsent(activity, true)
        Host.idleUntil { activity.state == BaseService.CONNECTED }
        assertEquals(GMS_GSF_PACKAGES, HostVpnBuilder.established.disallowedApplications)
        controller.pause()
        // Pausing leads to a reconnect whose configuration excludes no app, after which the flag
        // is cleared.
        Host.idleUntil { HostVpnBuilder.established.disallowedApplications == null && activity.state == BaseService.CONNECTED }
        assertEquals(false, SPTool.getSP("KEY_NEED_ADD_WHITELIST", true, activity))
        assertEquals(null, HostVpnBuilder.established.disallowedApplications)
    }
}
