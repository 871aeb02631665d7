/*
 * While connected, each tick reads traffic figures from TrafficUtils.getTR and writes the download
 * and upload amounts and units into HomeActivity's views. 200 ms later it adjusts the widths of
 * the two right-hand layouts through UiUtils, after the new texts have been set.
 */
package com.github.shadowsocks.activity

import android.widget.LinearLayout
import android.widget.TextView
import com.github.shadowsocks.App
import com.github.shadowsocks.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.TrafficUtils
import com.github.shadowsocks.utils.UiUtils
import io.reactivex.functions.Consumer

class UpdateTrafficConsumer(private val activity: HomeActivity) : Consumer<Long> {
    override fun accept(t: Long?) {
        // Refreshes only while connected. A null result from getTR leaves the views unchanged.
        if (activity.state == BaseService.CONNECTED) {
            val tr = TrafficUtils.getTR(activity)
            tr?.let {
                val tvDownload = activity.findViewById<TextView>(R.id.tv_download)
                tvDownload.text = it.getString("totalRxBytes")
                val tvDownloadUnit = activity.findViewById<TextView>(R.id.tv_download_unit)
                // The unit text gets a leading space, so it reads apart from the number shown in
                // the neighbouring view.
                tvDownloadUnit.text = " ${it.getString("totalRxUnit")}"

                val tvUpload = activity.findViewById<TextView>(R.id.tv_upload)
                tvUpload.text = it.getString("totalTxBytes")
                val tvUploadUnit = activity.findViewById<TextView>(R.id.tv_upload_unit)
                tvUploadUnit.text = " ${it.getString("totalTxUnit")}"
                // 改变layout宽度
                App.app.handler.postDelayed({
                    val layoutTopRight = activity.findViewById<LinearLayout>(R.id.layout_top_right)
                    val layoutBottomRight = activity.findViewById<LinearLayout>(R.id.layout_bottom_right)
                    UiUtils.changeLayoutWidth(layoutTopRight, layoutBottomRight)
                }, 200)
            }
        }
    }
}
