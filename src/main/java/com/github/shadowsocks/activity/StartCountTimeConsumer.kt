/*
 * On each timer tick, refreshes traffic and counts down an end time stored in seconds. Once it has
 * passed, the stored value resets to 0, the clock shows zero, and a connected service has its
 * totals cleared and is stopped. Otherwise the remaining time and date are shown. The reward view
 * is updated at the end of every tick.
 */
package com.github.shadowsocks.activity

import android.widget.TextView
import com.github.shadowsocks.App
import com.github.shadowsocks.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.SPTool
import com.github.shadowsocks.utils.TrafficUtils
import com.github.shadowsocks.utils.getLeftDate
import com.github.shadowsocks.utils.getLeftTime
import io.reactivex.functions.Consumer

class StartCountTimeConsumer(private val activity: HomeActivity): Consumer<Long> {
    override fun accept(t: Long?) {
        activity.updateTrafficData()
        val endTime = SPTool.getSP("KEY_SET_END_TIME", 0L, activity)
        val time = System.currentTimeMillis() / 1000
        // The default 0 is always below the current time, so no stored end counts as expired.
        // Equal times take the else branch with 0 left.
        if (time > endTime) {
            SPTool.setSP("KEY_SET_END_TIME", 0L, activity)

            val tvTime = activity.findViewById<TextView>(R.id.tv_time)
            tvTime.text = "00:00:00"

            if (activity.state == BaseService.CONNECTED) {
                App.app.handler.post {
                    TrafficUtils.clearTotalTXRX(activity.mContext!!)
                    activity.setTrafficTXRX()
                    App.app.stopService()
                }
            }
        } else {

            val tvReward = activity.findViewById<TextView>(R.id.tv_reward)
            tvReward.clearAnimation()

            val tvTime = activity.findViewById<TextView>(R.id.tv_time)
            // endTime minus time is the remaining seconds; an end of 1000 at time 400 shows 600
            // seconds.
            tvTime.text = getLeftTime(endTime - time)

            val tvDate = activity.findViewById<TextView>(R.id.tv_date)
            tvDate.text = getLeftDate(endTime)
        }
        activity.showOrHideRewardView()
    }
}
