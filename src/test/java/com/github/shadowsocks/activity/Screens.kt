/*
 * Helpers shared by the activity tests. They launch the home screen through Host, keep every
 * controller so that closeHomes can destroy them after a test, and wrap looking up, reading and
 * clicking views. launchHome and connectHome build on startHome. Each click runs the main looper
 * for 200 ms so its effects are on screen before the next assert, and events() reads the log lines
 * under the FA tag.
 */
package com.github.shadowsocks.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.o2vpn.android.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.SPTool
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import stubs.Host
import java.time.Duration

/**
 * The lifecycle of the last home screen that launchHome started, and of all of them.
 */
lateinit var home: ActivityController<out Activity>
/**
 * Holds every controller since the last closeHomes, not just the last one.
 */
private val homes = mutableListOf<ActivityController<out Activity>>()

/**
 * Ends the home screens a test started, as leaving the app does: their timers stop with them.
 */
fun closeHomes() {
    // Pause, stop, then destroy, in lifecycle order.
    for (controller in homes) controller.pause().stop().destroy()
    homes.clear()
}

/**
 * Starts the app as the launcher does.
 */
fun startHome() = Host.launch().also {
    home = it
    homes += it
}

/**
 * Starts the app as the launcher does and waits for the node fetch; with time left, as an ad reward
 * would have given it.
 */
fun launchHome(timeLeft: Long = 3600): HomeActivity {
    // The end time is in seconds; with timeLeft 0 or less the stored value is left as it is.
    if (timeLeft > 0) SPTool.setSP("KEY_SET_END_TIME", System.currentTimeMillis() / 1000 + timeLeft, RuntimeEnvironment.getApplication())
    val activity = startHome().get() as HomeActivity
    // The node loading layout going GONE marks the end of the fetch.
    Host.idleUntil { activity.view(R.id.layout_node_loading).visibility == View.GONE }
    return activity
}

/**
 * Launches the app and connects: the tap, the permission dialog, the user's consent.
 */
fun connectHome(): HomeActivity {
    val activity = launchHome()
    activity.click(R.id.iv)
    activity.click(R.id.tv_authorize)
    Host.answerVpnConsent(activity, true)
    Host.idleUntil { activity.state == BaseService.CONNECTED }
    return activity
}

fun Activity.view(id: Int): View = findViewById(id)

fun Activity.text(id: Int) = (findViewById<View>(id) as TextView).text.toString()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // The condition never holds, so every click waits the full 200 ms.
    Host.idleUntil(200) { false }
}

/**
 * Moves the main looper's clock on, running what falls due.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun events() = ShadowLog.getLogsForTag("FA").map { it.msg }
