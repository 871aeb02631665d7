/*
 * Helpers for package and network checks, the upgrade prompt, the Google Play services whitelist
 * and the remaining time. The remaining time is stored in preferences as an end time in epoch
 * seconds and is extended by each ad.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import app.o2vpn.android.R
import com.github.shadowsocks.App
import com.github.shadowsocks.bg.BaseService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Google Play services and the Google services framework, which ads need outside the VPN.
 */
val GMS_GSF_PACKAGES = listOf("com.google.android.gms", "com.google.android.gsf")

/**
 * getPackageInfo throws for an absent package, and that is the only way this returns false.
 */
private fun Context.isInstalled(packageName: String) = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun hasInstallGooglePlay(context: Context) = context.isInstalled("com.android.vending")

/**
 * True only when both packages are installed.
 */
fun Context.hasInstallGMSGSF() = GMS_GSF_PACKAGES.all { isInstalled(it) }

@Suppress("DEPRECATION")
fun getVersionCode(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

/**
 * True when the user chose "later" for this version code.
 */
fun isJumpUpgrade(context: Context, versionCode: String) =
    SPTool.getSP("KEY_REFUSE_UPGRADE_VERSIONS", "", context) == versionCode

/**
 * False when there is no active network.
 */
@Suppress("DEPRECATION")
fun isNetworkConnected(context: Context) =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/**
 * The receiver is a time in epoch seconds; true once at least that many days have passed since.
 */
fun Long.meetSomeDays(days: Int) = System.currentTimeMillis() / 1000 - this >= days * 24 * 3600L

/**
 * Google Play services are whitelisted while the home screen waits in front for an ad to load
 * (animate, from onResume) and taken off otherwise. A connected VPN is reloaded when the list
 * changes, so that the service builds its interface with the new list.
 */
fun addOrRemoveWhiteList(context: Context, state: Int, animate: Boolean) {
    // Whitelisting needs animate and both packages installed; in any other case the flag is
    // cleared.
    val needAddWhitelist = animate && context.hasInstallGMSGSF()
    // Nothing happens when the stored flag already matches, so repeated calls don't reload the
    // VPN.
    if (SPTool.getSP("KEY_NEED_ADD_WHITELIST", false, context) == needAddWhitelist) return
    SPTool.setSP("KEY_NEED_ADD_WHITELIST", needAddWhitelist, context)
    // Only a connected VPN is reloaded; the next start reads the stored flag anyway.
    if (state == BaseService.CONNECTED) App.app.reloadService()
}

/**
 * Hours one ad adds: 2 for a rewarded ad (type 0), 1 for an interstitial (type 1).
 */
private fun addHours(type: Int) = if (type == 0) 2 else 1

/**
 * Fills the add-time text with the 2 or 1 hours from addHours.
 */
fun Context.getAddTime(type: Int): String = getString(R.string.text_add_time, addHours(type))

/**
 * Moves the end time (epoch seconds) on by what the ad adds: from now once expired, else from the
 * end.
 */
fun updateLeftTime(context: Context, type: Int) {
    // Example: a type 0 ad at now=1000 with end=500 gives 1000+7200=8200. With end=5000 it gives
    // 12200, so unused time is kept.
    val now = System.currentTimeMillis() / 1000
    val endTime = SPTool.getSP("KEY_SET_END_TIME", 0L, context)
    SPTool.setSP("KEY_SET_END_TIME", maxOf(now, endTime) + addHours(type) * 3600L, context)
}

/**
 * Example: 3725 seconds gives 01:02:05. Hours don't wrap, so 90000 seconds gives 25:00:00.
 */
fun getLeftTime(seconds: Long) =
    String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)

/**
 * Takes epoch seconds and formats them in the device's default time zone.
 */
fun getLeftDate(endTime: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(endTime * 1000))
