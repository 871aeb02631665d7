/*
 * Runs the main VPN screen. A single button starts or stops the proxy service, the screen shows
 * connection animations and traffic totals, and connecting is gated by a stored time limit that
 * grows when the user watches rewarded or interstitial ads. Service state arrives through the
 * ShadowsocksConnection callbacks into changeState, which stores it in `state` and App.state and
 * then posts showOrHideDisconnectView. On a CONNECTED state that view update records traffic,
 * checks for a new version and may show rating prompts. Ad loading tries a rewarded ad first and
 * falls back to an interstitial when there is no fill; failures start a 15-second retry timer.
 * RxJava intervals and handler posts started here are torn down in onPause or onDestroy.
 */
package com.github.shadowsocks.activity

import android.app.Activity
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.o2vpn.android.R
import com.crashlytics.android.Crashlytics
import com.github.shadowsocks.App
import com.github.shadowsocks.ShadowsocksConnection
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.Executable
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.realm.O2RealmTool
import com.github.shadowsocks.utils.DirectBoot
import com.github.shadowsocks.utils.Events
import com.github.shadowsocks.utils.LogUtils
import com.github.shadowsocks.utils.OkHttpUtils
import com.github.shadowsocks.utils.SPTool
import com.github.shadowsocks.utils.TrafficUtils
import com.github.shadowsocks.utils.UiUtils
import com.github.shadowsocks.utils.addOrRemoveWhiteList
import com.github.shadowsocks.utils.getAddTime
import com.github.shadowsocks.utils.getVersionCode
import com.github.shadowsocks.utils.hasInstallGMSGSF
import com.github.shadowsocks.utils.isJumpUpgrade
import com.github.shadowsocks.utils.isNetworkConnected
import com.github.shadowsocks.utils.meetSomeDays
import com.github.shadowsocks.utils.updateLeftTime
import com.github.shadowsocks.widget.ScrollTextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import io.fabric.sdk.android.Fabric
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.runOnUiThread

/**
 * Receives service binding events as ShadowsocksConnection.Interface and HTTP results for the
 * version check and the node list as OkHttpUtils.HttpCallback.
 */
class HomeActivity : BaseActivity(), ShadowsocksConnection.Interface,
    OkHttpUtils.HttpCallback {

    /**
     * Asks for death notifications on the service binder; binderDied below reacts to them by
     * rebinding.
     */
    override val listenForDeath: Boolean = true
    /**
     * Built lazily on first access, so the provider is handed a fully constructed activity.
     */
    override val serviceCallback: IShadowsocksServiceCallback.Stub by lazy(ServiceCallbackProvider(this))

    /**
     * Subscription of the 1-second timer. It is null when the timer is not running, and
     * startCountTime checks for null so it never creates a second subscription.
     */
    private var disp: Disposable? = null
    /**
     * Subscription of the 3-second traffic timer, guarded by null in the same way as disp.
     */
    private var trafficDisp: Disposable? = null

    /**
     * Counts taps on the connect button while no time is left. Every third tap shows the watch-ads
     * toast and resets the count to 0.
     */
    private var clickTimes = 0
    /**
     * Created and registered only when initView finds no network; onDestroy unregisters it if it
     * was set.
     */
    private var mNetworkReceiver: NetWorkStateReceiver? = null

    /**
     * Assigned at the start of initView. Every `mContext!!` used before that point would throw.
     */
    var mContext: Context? = null
    /**
     * Last BaseService state passed to changeState. It starts at 0 until the service reports a
     * state.
     */
    var state = 0
    /**
     * Set to true when the user taps connect. showOrHideDisconnectView reads it to decide on a
     * version check, and showRatingDialog consumes it to count one successful connect.
     */
    private var isStartConnect = false

    private var mInterstitialAd: InterstitialAd? = null
    private var mRewardeAd: RewardedAd? = null
    /**
     * Subscription of the 15-second ad retry timer from reLoadAds. It is disposed when a rewarded
     * ad loads and in onPause.
     */
    private var adsDisp: Disposable? = null
    /**
     * Set before opening the node list, so the onPause that follows skips the whitelist update and
     * clears the flag again.
     */
    private var isGoToNodePage = false

    override fun initLayout() = R.layout.activity_home

    /**
     * A status of 0 is handled on the UI thread by request type. CHECK_VERSION carries a
     * pipe-separated result; any other type is treated as the node list having arrived.
     */
    override fun callback(type: String, status: Int, result: String) {
        if (status == 0) {
            mContext!!.runOnUiThread {
                when (type) {
                    "CHECK_VERSION" -> {
                        // The result has the form "code|content|url", for example
                        // "120|notes|link", which gives code "120", content "notes" and url
                        // "link".
                        val splitStr = result.split("|")
                        val newVesionCode = splitStr[0]
                        val content = splitStr[1]
                        val url = splitStr[2]
                        // The upgrade dialog needs three things: the server code must be greater
                        // than the installed code (for example 120 against 118), isJumpUpgrade
                        // must be false for that code, and the VPN must be connected.
                        if(!TextUtils.isEmpty(newVesionCode) && newVesionCode.toInt() > getVersionCode(this@HomeActivity)){
                            if(!isJumpUpgrade(this@HomeActivity, newVesionCode)){
                                if(App.state == BaseService.CONNECTED){
                                    UiUtils.showUpgradeDialog(mContext!!, layout_dialog, newVesionCode, url, content)
                                }
                            }
                        }
                    }
                    else -> {
                        // Hides the node spinner and refreshes the label from the checked node,
                        // falling back to the select-a-node text when no node is checked.
                        layout_node_loading.visibility = View.GONE
                        tv_node_name.text = O2RealmTool.getCheckedNodeItem().let {
                            if (it == null) getString(R.string.toast_please_select_a_node) else it.name!!
                        }
                    }
                }
            }
        } else {
            // Any non-zero status reloads the node data 15 seconds later, even when the failed
            // request was CHECK_VERSION. onDestroy drops a reload that is still waiting.
            App.app.handler.postDelayed({ loadNodeData() }, 15000)
        }
    }

    /**
     * Shows the service's current state as soon as the binding is made.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(service.state)

    /**
     * Losing the binding is shown as IDLE, whatever the service was doing.
     */
    override fun onServiceDisconnected() = changeState(BaseService.IDLE)

    /**
     * On binder death the handler disconnects, calls Executable.killAll() and connects again.
     * Disconnecting first lets connect make a fresh binding.
     */
    override fun binderDied() {
        super.binderDied()
        App.app.handler.post {
            connection.disconnect(mContext!!)
            Executable.killAll()
            connection.connect(mContext!!)
        }
    }

    /**
     * Central place for applying a service state: it shows an error toast when msg is given,
     * mirrors the state to stateListener and App.state, and then defers the view update.
     */
    fun changeState(state: Int, msg: String? = null, animate: Boolean = false) {
        this.state = state
        if (msg != null) {
            UiUtils.showTopToast(
                layout_toast_top,
                Toast.LENGTH_SHORT,
                getString(R.string.vpn_error, msg),
                mContext!!
            )
        }
        stateListener?.invoke(state)
        // Mirrored globally; the ad-closed callbacks below read App.state to tag their events with
        // VPNOpened or VPNClosed.
        App.state = state

        // The view update runs later through App.app.handler, not inside the caller's frame.
        App.app.handler.post {
            showOrHideDisconnectView(state)
        }
    }

    /**
     * Request code 1 is the VPN consent flow. RESULT_OK starts the service and logs the grant only
     * when the system dialog was actually shown. Any other result for code 1 reopens the
     * explanation dialog in retry mode.
     */
    override fun onActivityResult(requestId: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestId == 1) {
                if (isFirstOpenVpn) {
                    Events.customEvent("grantVPNPermission", mContext!!)
                }
                App.app.startService()
            }
        } else if (requestId == 1) {
            showPermissonDialog(false, null)
        }
        super.onActivityResult(requestId, resultCode, data)
    }

    /**
     * Order matters here: mContext must be set before anything that uses `mContext!!`, and the
     * state view is drawn with the initial state before the service binding can report a real one.
     */
    override fun initView() {
        Fabric.with(this@HomeActivity, Crashlytics())
        App.app.remoteConfig.fetch()

        mContext = this
        Events.setUserProperties(mContext!!)

        //记录第一次打开app的时间
        recordInstallTime()

        MobileAds.initialize(mContext)

        showOrHideDisconnectView(state)

        // Bind to the service
        connection.connect()

        // Creates a new profile on each creation of this activity and makes it the active one.
        initProfile()

        addClickEventForChildView()

        setTrafficTXRX()

        // Starts the 1-second timer, which keeps running until onDestroy.
        startCountTime()

        // When offline, the data load waits for the NetWorkStateReceiver or for the retry button,
        // and both of those also load ads.
        if (isNetworkConnected(mContext!!)) {
            loadData()
        } else {
            if (mNetworkReceiver == null) {
                mNetworkReceiver = NetWorkStateReceiver()
            }

            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(mNetworkReceiver, filter)

            layout_network_error.visibility = View.VISIBLE
            layout_network_error.findViewById<TextView>(R.id.tv_retry)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        layout_network_error.visibility = View.GONE
                        loadData()
                        loadAds()
                    }
                })
        }
    }

    /**
     * Stores the first-launch time once, in seconds, and starts the list of installed versions as
     * a pipe-terminated string, for example "118|". showRatingDialog appends to that list later.
     */
    private fun recordInstallTime() {
        val installTime = SPTool.getSP("KEY_INSTALL_TIME", 0L, mContext!!)
        if (installTime == 0L) {
            SPTool.setSP("KEY_INSTALL_TIME", (System.currentTimeMillis() / 1000), mContext!!)
        }

        val versionCode = getVersionCode(this@HomeActivity)
        val installedVersion = SPTool.getSP("KEY_INSTALLED_VERSION", "", mContext!!)
        if (installedVersion.isNullOrEmpty()) {
            SPTool.setSP("KEY_INSTALLED_VERSION", "$versionCode|", mContext!!)
        }
    }

    /**
     * Runs on each CONNECTED view update. It has four independent checks, and each can show the
     * rating dialog, so more than one may fire in the same call.
     */
    private fun showRatingDialog() {
        var connectSuccessTimes = SPTool.getSP("KEY_CONNECT_VPN_SUCCESS_TIMES", 0, mContext!!)
        // Counts one successful user-started connect, capped at 3, and clears the flag so the same
        // connect is not counted twice.
        if (isStartConnect) {
            isStartConnect = false
            if (connectSuccessTimes < 3) {
                SPTool.setSP("KEY_CONNECT_VPN_SUCCESS_TIMES", connectSuccessTimes + 1, mContext!!)
            }
        }
        // Read again so the checks below see the value just incremented.
        connectSuccessTimes = SPTool.getSP("KEY_CONNECT_VPN_SUCCESS_TIMES", 0, mContext!!)

        val watchAdsTimes = SPTool.getSP("KEY_WATCH_ADS_SUCCESS_TIMES", 0, mContext!!)
        val refuseRatingTime = SPTool.getSP("KEY_REFUSE_RATING_TIME", 0L, mContext!!)
        val needRemindRating = SPTool.getSP("KEY_NEED_REMIND_RATING", true, mContext!!)

        val installTime = SPTool.getSP("KEY_INSTALL_TIME", 0L, mContext!!)
        if (installTime > 0) {
            // First check: after the install time meets 7 days (per meetSomeDays), prompt as long
            // as the user still wants reminders and has never refused.
            if (installTime.meetSomeDays(7)) {
                if (needRemindRating && refuseRatingTime == 0L) {
                    UiUtils.showRatingDialog(mContext!!, layout_rating_dialog)
                }
            }
        }

        val installedVersion = SPTool.getSP("KEY_INSTALLED_VERSION", "", mContext!!)
        val versionCode = getVersionCode(this@HomeActivity)
        // Second check: prompt once per new version. For example, the list "118|120|" splits into
        // ["118", "120", ""]; version 121 is not in it, so the list becomes "118|120|121|" and the
        // dialog shows.
        if (!installedVersion.isNullOrEmpty() &&
            !installedVersion.split("|").contains(versionCode.toString()) && needRemindRating && refuseRatingTime == 0L
        ) {
            SPTool.setSP("KEY_INSTALLED_VERSION", "$installedVersion$versionCode|", mContext!!)
            UiUtils.showRatingDialog(mContext!!, layout_rating_dialog)
        }

        // Third check: both counters are capped (ads at 5, connects at 3), so these equalities
        // hold only once both caps are reached.
        if (needRemindRating && refuseRatingTime == 0L && watchAdsTimes == 5 && connectSuccessTimes == 3) {
            UiUtils.showRatingDialog(mContext!!, layout_rating_dialog)
        }

        // Fourth check: prompt again once 30 days have passed since the refusal time that
        // onBackPressed stores.
        if (needRemindRating && refuseRatingTime > 0 && refuseRatingTime.meetSomeDays(30)) {
            UiUtils.showRatingDialog(mContext!!, layout_rating_dialog)
        }
    }

    /**
     * Refreshes the node name, which may have changed in NodeListActivity. It updates the
     * whitelist with animation only when no ad is ready, and loads ads when online.
     */
    override fun onResume() {
        super.onResume()

        tv_node_name.text = O2RealmTool.getCheckedNodeItem().let {
            if (it == null) getString(R.string.toast_please_select_a_node) else it.name!!
        }

        if (!isAdsLoaded()) {
            addOrRemoveWhiteList(this@HomeActivity, state, animate = true)
        }

        if (isNetworkConnected(mContext!!)) {
            loadAds()
        }
    }

    /**
     * Bandwidth updates are requested only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        connection.listeningForBandwidth = true
    }

    /**
     * Stops the ad retry timer while the screen is not in front. The whitelist update is skipped
     * once, right after the node list was opened.
     */
    override fun onPause() {
        if (adsDisp != null) {
            if (!adsDisp!!.isDisposed) {
                adsDisp!!.dispose()
                adsDisp = null
            }
        }

        if (!isGoToNodePage) {
            addOrRemoveWhiteList(this@HomeActivity, state, animate = false)
        } else {
            isGoToNodePage = false
        }

        super.onPause()
    }

    override fun onStop() {
        connection.listeningForBandwidth = false
        super.onStop()
    }

    /**
     * Sets FORCE_REFRESH so the next loadNodeData fetches nodes even if a node is already checked.
     */
    override fun onDestroy() {
        cancelCountTime()

        SPTool.setSP("FORCE_REFRESH", true, this)

        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver)
        }

        super.onDestroy()

        connection.disconnect()
        BackupManager(mContext).dataChanged()
        // Drops every pending message on the shared App handler, including the delayed
        // loadNodeData and the layout-width post.
        App.app.handler.removeCallbacksAndMessages(null)
    }

    /**
     * CONNECTING is ignored, so the in-progress animation that startConnectVPN started stays on
     * screen until a final state arrives.
     */
    private fun showOrHideDisconnectView(state: Int) {
        if(state == BaseService.CONNECTING)return
        val isConnected = state == BaseService.CONNECTED
        iv_state.visibility = if (isConnected) View.GONE else View.VISIBLE

        //状态
        UiUtils.playOrStopTrafficAnimation(isConnected, lav_download, lav_upload, iv_download, iv_upload)

        UiUtils.playAnimation(state, lottie_shu, lottie_icon, lottie_view)

        // On CONNECTED it records the traffic baseline and checks the version only for
        // user-started connects. The check must run before showRatingDialog, because that method
        // clears isStartConnect.
        if (state == BaseService.CONNECTED) {
            //记录流量
            TrafficUtils.recordBeforeTXRX(mContext!!)
            if(isStartConnect){
                //检测版本更新
                OkHttpUtils.instance.checkVersion(mContext!!, this)
            }
            showRatingDialog()
        }

        // A stopped VPN refreshes the reward button or the loading ticker.
        if(state == BaseService.STOPPED){
            showOrHideRewardView()
        }
    }

    private fun addClickEventForChildView() {
        iv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Events.customEvent("openVPN")
                // A KEY_SET_END_TIME of 0 or less means no time is left: the tap only animates the
                // time label. Otherwise a checked node is required before the VPN toggles.
                val timeLimit = SPTool.getSP("KEY_SET_END_TIME", 0L, this@HomeActivity)
                if(timeLimit <= 0) {
                    clickTimes++
                    showLeftTimeAnimation()
                    if (clickTimes >= 3) {
                        clickTimes = 0
                        UiUtils.showTopToast(layout_toast_top, Toast.LENGTH_SHORT, getString(R.string.msg_watch_ads), mContext!!)
                    }
                } else {
                    if (O2RealmTool.getCheckedNodeItem() == null) {
                        UiUtils.showTopToast(
                            layout_toast_top,
                            Toast.LENGTH_SHORT,
                            getString(R.string.toast_please_select_a_node),
                            mContext!!
                        )
                    } else {
                        isStartConnect = true
                        //开启和断开VPN
                        startConnectVPN()
                    }
                }
            }
        })

        // The node list opens only once the node spinner is hidden, so no navigation happens while
        // nodes are loading.
        layout_node.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (layout_node_loading.visibility == View.GONE) {
                    isGoToNodePage = true
                    Events.customEvent("openNodeList")
                    startActivity(Intent(this@HomeActivity, NodeListActivity::class.java))
                }
            }
        })

        // A loaded rewarded ad takes priority over an interstitial. When neither is loaded, the
        // tap does nothing.
        tv_reward.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mRewardeAd != null && mRewardeAd!!.isLoaded) {
                    showRewardADS(mRewardeAd!!)
                } else if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
                    val bundle = Bundle()
                    bundle.putString("adType", "onAd_GA")
                    Events.customEvent("clickAdButton", bundle)
                    mInterstitialAd!!.show()
                }
            }
        })
    }

    /**
     * Toggles the VPN. When connected it zeroes the stored totals and stops the service. In VPN
     * mode a non-null prepare intent means system consent is still needed, so the explanation
     * dialog is shown first. A null intent means consent already exists, and onActivityResult is
     * called directly to start the service.
     */
    private fun startConnectVPN() {
        if (state != BaseService.CONNECTED) {
            UiUtils.playAnimation(-1, lottie_shu, lottie_icon, lottie_view)
            iv_state.visibility = View.GONE
        }

        if (state == BaseService.CONNECTED) {
            //清除流量统计的值
            TrafficUtils.clearTotalTXRX(mContext!!)
            //置零
            setTrafficTXRX()
            App.app.stopService()
        } else if (BaseService.usingVpnMode) {
            try {
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    isFirstOpenVpn = true
                    showPermissonDialog(true, intent)
                } else {
                    isFirstOpenVpn = false
                    onActivityResult(1, Activity.RESULT_OK, null)
                }
            } catch (e: Exception) {
                UiUtils.playAnimation(BaseService.STOPPED, lottie_shu, lottie_icon, lottie_view)
                iv_state.visibility = View.VISIBLE
                UiUtils.showTopToast(layout_toast_top, Toast.LENGTH_SHORT, getString(R.string.vpn_permission_denied), mContext!!)
            }
        } else {
            App.app.startService()
        }
    }

    /**
     * 流量统计
     */
    fun setTrafficTXRX() {
        // bytes2kb is expected to return "value_unit". The two parts fill the number label and the
        // unit label.
        val rx = SPTool.getSP("TOTAL_RX", 0L, this)
        val totalRX = TrafficUtils.bytes2kb(rx).split("_")
        tv_download.text = totalRX[0]
        tv_download_unit.text = " " + totalRX[1]

        val tx = SPTool.getSP("TOTAL_TX", 0L, this)
        val totalTX = TrafficUtils.bytes2kb(tx).split("_")
        tv_upload.text = totalTX[0]
        tv_upload_unit.text = " " + totalTX[1]

        // The layout widths are adjusted 300 ms later, after the new texts have been laid out.
        App.app.handler.postDelayed({
            UiUtils.changeLayoutWidth(layout_top_right, layout_bottom_right)
        }, 300)
    }

    /**
     * Ticks every second after a 1-second delay. Ticks are produced on a new thread and delivered
     * on the main thread to StartCountTimeConsumer.
     */
    private fun startCountTime() {
        if (disp == null) {
            disp = Observable.interval(1, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(StartCountTimeConsumer(this), StartCountTimeErrorConsumer)
        }
    }

    /**
     * Same scheme as startCountTime, with a 3-second period. It is not started by initView, and
     * the null check keeps the subscription to a single one.
     */
    fun updateTrafficData(){
        if (trafficDisp == null) {
            trafficDisp = Observable.interval(3, 3, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(UpdateTrafficConsumer(this), UpdateTrafficErrorConsumer)
        }
    }

    /**
     * The time label turns red while the animation plays and returns to its normal colour at the
     * end. clearAnimation first lets repeated taps restart both animations.
     */
    private fun showLeftTimeAnimation() {
        val animation = UiUtils.leftTimeViewAnimation()!!
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                tv_time.setTextColor(ContextCompat.getColor(mContext!!, R.color.color_616577))
            }

            override fun onAnimationStart(animation: Animation?) {
                tv_time.setTextColor(Color.RED)
            }
        })
        tv_time.clearAnimation()
        tv_time.startAnimation(animation)
        tv_reward.clearAnimation()
        tv_reward.startAnimation(UiUtils.getScaleAnimation(mContext!!, R.anim.anim_scale))
    }

    /**
     * Stops both timers; both are called from onDestroy.
     */
    private fun cancelCountTime() {
        if (disp != null) {
            if (!disp!!.isDisposed) {
                disp!!.dispose()
                disp = null
            }
        }

        if (trafficDisp != null) {
            if (!trafficDisp!!.isDisposed) {
                trafficDisp!!.dispose()
                trafficDisp = null
            }
        }
    }

    /**
     * The profile is persisted and copied for direct boot after it becomes the active profile id.
     */
    private fun initProfile() {
        val profile = ProfileManager.createProfile()

        DataStore.profileId = profile.id
        ProfileManager.updateProfile(profile)
        DirectBoot.update(profile)
    }

    /**
     * True when the system consent dialog was launched, so that only a real grant is logged as
     * grantVPNPermission.
     */
    private var isFirstOpenVpn = false

    /**
     * Updates the button first, then starts a new rewarded load unless one is already loaded. A
     * request that has not finished loading is replaced.
     */
    private fun loadAds() {
        showOrHideRewardView()

        if (mRewardeAd == null || !mRewardeAd!!.isLoaded) {
            mRewardeAd = loadRewardADS()
        }
    }

    /**
     * Starts at most one 15-second retry timer. Each tick does nothing if a rewarded ad is loaded.
     * It reloads only when GMS/GSF presence matches KEY_NEED_ADD_WHITELIST: either both true or
     * both false.
     */
    private fun reLoadAds(){
        if (adsDisp == null) {
            adsDisp =
                Observable.interval(15, 15, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(
                    AndroidSchedulers.mainThread()).subscribe(object : Consumer<Long> {
                    override fun accept(t: Long?) {
                        val installedGmsGsf = this@HomeActivity.hasInstallGMSGSF()
                        val needAddWhitelist = SPTool.getSP("KEY_NEED_ADD_WHITELIST", false, mContext!!)
                        if (mRewardeAd != null && mRewardeAd!!.isLoaded) {
                            return
                        }
                        if ((installedGmsGsf && needAddWhitelist) || (!installedGmsGsf && !needAddWhitelist)) {
                            loadAds()
                        }
                    }
                })
        }
    }

    /**
     * Returns the ad at once; the result arrives later through the callback. A successful load
     * shows the button, stops the retry timer and updates the whitelist.
     */
    private fun loadRewardADS(): RewardedAd {
        val rewardedAd = RewardedAd(mContext, "ca-app-pub-0000000000000000/0000000001")
        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
                LogUtils.e("HomeActivity", "INIT onRewardedAdLoaded")
                Events.customEvent("rewardedAdLoaded")
                showOrHideRewardView()
                if (adsDisp != null) {
                    if (!adsDisp!!.isDisposed) {
                        adsDisp!!.dispose()
                        adsDisp = null
                    }
                }
                addOrRemoveWhiteList(this@HomeActivity, state, animate = false)
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                super.onRewardedAdFailedToLoad(errorCode)
                LogUtils.e("HomeActivity", "INIT onRewardedAdFailedToLoad = $errorCode, state = $state")
                val bundle = Bundle()
                // Any code other than invalid request, network error or no fill is reported as
                // internalError.
                val type = when (errorCode) {
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        "invalidRequest"
                    }
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        "networkError"
                    }
                    AdRequest.ERROR_CODE_NO_FILL -> {
                        "noFill"
                    }
                    else -> {
                        "internalError"
                    }
                }
                bundle.putString("type", type)
                Events.customEvent("rewardedAdFailedToLoad_GA", bundle)
                // With no fill, the interstitial takes over: one is created if none exists,
                // reloaded if it is not loaded, or the button is just refreshed if it is already
                // loaded. Every failure then starts the retry timer.
                if(errorCode == AdRequest.ERROR_CODE_NO_FILL){
                    if(mInterstitialAd == null){
                        loadInterstitialAds()
                    } else if(mInterstitialAd != null && !mInterstitialAd!!.isLoaded) {
                        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                    } else {
                        showOrHideRewardView()
                    }
                }
                reLoadAds()
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return rewardedAd
    }

    /**
     * Logs the click, then shows the ad; the callbacks decide the reward and the next load.
     */
    private fun showRewardADS(rewardedAd: RewardedAd) {
        val bundle = Bundle()
        bundle.putString("adType", "rewardedAd_GA")
        Events.customEvent("clickAdButton", bundle)
        val adCallback = object : RewardedAdCallback() {
            override fun onUserEarnedReward(rewardItem: RewardItem) {
                Events.customEvent("earnedReward_GA")
                LogUtils.e("HomeActivity", "INIT onUserEarnedReward")
                // Type 0 marks a rewarded-ad credit, matching getAddTime(0) on the button. The
                // watched-ads count is capped at 5 for the rating check.
                updateLeftTime(mContext!!, 0)
                val watchAdsTimes = SPTool.getSP("KEY_WATCH_ADS_SUCCESS_TIMES", 0, mContext!!)
                if(watchAdsTimes < 5){
                    SPTool.setSP("KEY_WATCH_ADS_SUCCESS_TIMES", watchAdsTimes + 1, mContext!!)
                }
            }

            override fun onRewardedAdClosed() {
                super.onRewardedAdClosed()
                LogUtils.e("HomeActivity", "INIT onRewardedAdClosed")
                Events.customEvent("RewardedAdClosed")
                val bundle = Bundle()
                bundle.putString("state", if (App.state == BaseService.CONNECTED) "VPNOpened" else "VPNClosed")
                bundle.putString("type", "rewardedAd")
                Events.customEvent("adClosed", bundle)
                // Once the ad is closed it is used up, so a fresh rewarded ad is requested right
                // away.
                loadAds()
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) {
                super.onRewardedAdFailedToShow(errorCode)
                LogUtils.e("HomeActivity", "INIT onRewardedAdFailedToShow $errorCode")
            }

            override fun onRewardedAdOpened() {
                super.onRewardedAdOpened()
                Events.customEvent("RewardedAdOpened")
                LogUtils.e("HomeActivity", "INIT onRewardedAdOpened")
            }
        }
        rewardedAd.show(this@HomeActivity, adCallback)
    }

    /**
     * Creates a new interstitial and starts loading it; the listener is attached right after
     * loadAd.
     */
    private fun loadInterstitialAds(){
        mInterstitialAd = InterstitialAd(mContext)
        mInterstitialAd!!.adUnitId = "ca-app-pub-0000000000000000/0000000002"

        val adRequest = AdRequest.Builder().build()
        mInterstitialAd!!.loadAd(adRequest)

        mInterstitialAd!!.setAdListener(object : AdListener() {

            override fun onAdLoaded() {
                LogUtils.e("HomeActivity", "The interstitial onAdLoaded")
                Events.customEvent("onAdLoaded")
                showOrHideRewardView()
                addOrRemoveWhiteList(this@HomeActivity, state, animate = false)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                LogUtils.e("HomeActivity", "The interstitial onAdFailedToLoad errorcode = $errorCode")
                val bundle = Bundle()
                val type = when (errorCode) {
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                        "invalidRequest"
                    }
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                        "networkError"
                    }
                    AdRequest.ERROR_CODE_NO_FILL -> {
                        "noFill"
                    }
                    else -> {
                        "internalError"
                    }
                }
                bundle.putString("type", type)
                Events.customEvent("onAdFailedToLoad_GA", bundle)
                reLoadAds()
            }

            override fun onAdOpened() {
                LogUtils.e("HomeActivity", "The interstitial onAdOpened")
                Events.customEvent("onAdOpened")
                // The interstitial credits time (type 1) when it opens, not when it is closed, and
                // it counts towards the same capped watched-ads total.
                updateLeftTime(mContext!!, 1)
                val watchAdsTimes = SPTool.getSP("KEY_WATCH_ADS_SUCCESS_TIMES", 0, mContext!!)
                if(watchAdsTimes < 5){
                    SPTool.setSP("KEY_WATCH_ADS_SUCCESS_TIMES", watchAdsTimes + 1, mContext!!)
                }
            }

            override fun onAdClicked() {
                LogUtils.e("HomeActivity", "The interstitial onAdClicked")
            }

            override fun onAdLeftApplication() {
                LogUtils.e("HomeActivity", "The interstitial onAdLeftApplication")
            }

            // Closing only refreshes the button. No new interstitial is requested here; the next
            // one comes from the no-fill fallback.
            override fun onAdClosed() {
                LogUtils.e("HomeActivity", "The interstitial onAdClosed")
                Events.customEvent("onAdClosed")
                val bundle = Bundle()
                bundle.putString("state", if (App.state == BaseService.CONNECTED) "VPNOpened" else "VPNClosed")
                bundle.putString("type", "onAd")
                Events.customEvent("adClosed", bundle)

                showOrHideRewardView()
            }
        })
    }

    /**
     * With no ad loaded, it hides the button and shows a ticker cycling the loading and watch-ads
     * texts. Otherwise the button shows the time a rewarded ad adds (0) or, without one, the time
     * an interstitial adds (1).
     */
    fun showOrHideRewardView() {
        if ((mRewardeAd == null || !mRewardeAd!!.isLoaded) && (mInterstitialAd == null || !mInterstitialAd!!.isLoaded)) {
            tv_reward.visibility = View.GONE
            layout_ads_loading.visibility = View.VISIBLE

            val scrollTV = layout_ads_loading.findViewById<ScrollTextView>(R.id.scrollTV)
            scrollTV.setList(listOf(getString(R.string.text_loading_ads), getString(R.string.text_watch_ads_connected)))
            scrollTV.startScroll()
        } else {
            tv_reward.text = mContext!!.getAddTime(if((mRewardeAd != null && mRewardeAd!!.isLoaded)) 0 else 1)
            tv_reward.visibility = View.VISIBLE
            layout_ads_loading.visibility = View.GONE

            val scrollTV = layout_ads_loading.findViewById<ScrollTextView>(R.id.scrollTV)
            scrollTV.stopScroll()
        }
    }

    /**
     * True if either ad type is loaded; onResume uses it to choose an animated whitelist update.
     */
    private fun isAdsLoaded() : Boolean{
        if (mRewardeAd != null && mRewardeAd!!.isLoaded) {
            return true
        } else if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
            return true
        }
        return false
    }

    /**
     * Checks the version, then loads the nodes; both results come back through callback.
     */
    private fun loadData() {
        //检测版本更新
        OkHttpUtils.instance.checkVersion(mContext!!, this)

        loadNodeData()
    }

    /**
     * With a checked node and no FORCE_REFRESH, nothing is fetched. With a checked node and the
     * flag set, nodes are fetched in the background while the old name stays visible. With no
     * checked node, the spinner is shown and nodes are fetched.
     */
    private fun loadNodeData() {
        //节点加载中的loading
        val checkedNodeItem = O2RealmTool.getCheckedNodeItem()
        val forceRefresh = SPTool.getSP("FORCE_REFRESH", false, this)
        if (checkedNodeItem != null && !forceRefresh) {
            layout_node_loading.visibility = View.GONE
        } else {
            if (checkedNodeItem == null) {
                layout_node_loading.visibility = View.VISIBLE
            }
            // The flag is cleared before the request, so each set flag causes exactly one refresh.
            SPTool.setSP("FORCE_REFRESH", false, this)

            //获取节点信息
            OkHttpUtils.instance.getNodes(mContext!!, this)
        }
    }

    /**
     * The dialog has two modes. With isRequestPermission true, authorize launches the given
     * consent intent as request 1. With false, used after a denial, it calls prepare again, since
     * consent may have changed in the meantime.
     */
    private fun showPermissonDialog(isRequestPermission: Boolean, intent: Intent?) {
        UiUtils.showDialog(layout_dialog, false, mContext!!)
        layout_dialog.findViewById<TextView>(R.id.tv_authorize)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    layout_dialog.visibility = View.GONE
                    if (isRequestPermission) {
                        startActivityForResult(intent, 1)
                    } else {
                        try {
                            val intent = VpnService.prepare(mContext)
                            if (intent != null) {
                                isFirstOpenVpn = true
                                startActivityForResult(intent, 1)
                            } else {
                                isFirstOpenVpn = false
                                onActivityResult(1, Activity.RESULT_OK, null)
                            }
                        } catch (e: Exception) {
                            UiUtils.playAnimation(BaseService.STOPPED, lottie_shu, lottie_icon, lottie_view)
                            iv_state.visibility = View.VISIBLE
                            UiUtils.showTopToast(layout_toast_top, Toast.LENGTH_SHORT, getString(R.string.vpn_permission_denied), mContext!!)
                        }
                    }
                }
            })
        // Closing the dialog without authorizing puts the screen back in the stopped look.
        layout_dialog.findViewById<LinearLayout>(R.id.layout_close)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    layout_dialog.visibility = View.GONE
                    UiUtils.playAnimation(BaseService.STOPPED, lottie_shu, lottie_icon, lottie_view)
                    iv_state.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Back closes the topmost overlay first, in this order: permission dialog, rating dialog, top
     * toast. Only when none of them is visible does it leave the screen.
     */
    override fun onBackPressed() {
        if (layout_dialog.visibility == View.VISIBLE) {
            if (state != BaseService.CONNECTED) {
                UiUtils.playAnimation(BaseService.STOPPED, lottie_shu, lottie_icon, lottie_view)
                iv_state.visibility = View.VISIBLE
            }
            layout_dialog.visibility = View.GONE
            return
        } else if (layout_rating_dialog.visibility == View.VISIBLE) {
            // Closing the rating dialog with back records a refusal time in seconds. This stops
            // the first three rating checks and starts the 30-day re-prompt.
            SPTool.setSP("KEY_REFUSE_RATING_TIME", System.currentTimeMillis() / 1000, mContext!!)
            layout_rating_dialog.visibility = View.GONE
            return
        } else if(layout_toast_top.visibility == View.VISIBLE) {
            UiUtils.showTopToast(layout_toast_top, Toast.LENGTH_SHORT, "", mContext!!)
            return
        }

        super.onBackPressed()
    }

    /**
     * Stays registered until onDestroy, so each later connectivity change that finds a network
     * loads data and ads again.
     */
    inner class NetWorkStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isNetworkConnected(context!!)) {
                layout_network_error.visibility = View.GONE
                loadData()
                loadAds()
            }
        }
    }

    companion object {
        private var stateListener: ((Int) -> Unit)? = null

        /**
         * Request code 0 with REORDER_TO_FRONT brings an existing HomeActivity forward instead of
         * stacking a new one.
         */
        fun pendingIntent(context: Context): PendingIntent = PendingIntent.getActivity(context, 0, Intent(context,
            HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0)

        /**
         * Returns an empty string when no node is checked.
         */
        fun getCheckedNodeName(): String = O2RealmTool.getCheckedNodeItem().let {
            if (it == null) "" else it.name!!
        }
    }
}
