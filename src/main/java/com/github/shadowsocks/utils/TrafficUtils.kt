/*
 * Measures this app's network bytes from the per-uid TrafficStats counters, keeping baselines and
 * running totals in SPTool preferences. recordBeforeTXRX should run when a connection starts so
 * that both baseline pairs are set. getTR adds the bytes counted since the BEFORE_ baseline to the
 * totals and then moves that baseline forward. getEveryConnectedTR only reads its own baseline.
 * bytes2kb produces the "value_unit" text that getTR splits into JSON fields.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.TrafficStats
import com.github.shadowsocks.utils.SPTool.getSP
import com.github.shadowsocks.utils.SPTool.setSP

import org.json.JSONException
import org.json.JSONObject

object TrafficUtils {
    /**
     * 将累加型提交数据归0
     */
    fun clearTotalTXRX(mContext: Context) {
        // The explicit Long type argument makes the literal 0 a Long, so it is stored with putLong
        // and matches the Long defaults the readers pass.
        setSP<Long>("TOTAL_RX", 0, mContext)
        setSP<Long>("TOTAL_TX", 0, mContext)
    }


    /**
     * 记录开始连接时的流量基数
     */
    fun recordBeforeTXRX(mContext: Context) {
        val uid = getUid(mContext)
        // getUid gives -1 when the package lookup fails, and then no baseline is written.
        if (uid != -1) {
            setSP("BEFORE_RX", TrafficStats.getUidRxBytes(uid), mContext)
            setSP("BEFORE_TX", TrafficStats.getUidTxBytes(uid), mContext)
            // The EVERY_ pair is written only here, so it stays fixed for the whole connection,
            // whereas getTR advances the BEFORE_ pair.
            setSP("EVERY_BEFORE_RX", TrafficStats.getUidRxBytes(uid), mContext)
            setSP("EVERY_BEFORE_TX", TrafficStats.getUidTxBytes(uid), mContext)
        }
    }

    /**
     * 每次连接产生流量
     */
    fun getEveryConnectedTR(mContext: Context): Long {
        try {
            val uid = getUid(mContext)
            if (uid != -1) {
                val beforeRx = getSP("EVERY_BEFORE_RX", 0.toLong(), mContext)
                val nowRx = TrafficStats.getUidRxBytes(uid)
                // This counts the bytes since the last recordBeforeTXRX. If no baseline was ever
                // stored, it reads as 0 and the whole uid counter is counted.
                val rx: Long = nowRx - beforeRx
                val beforeTx = getSP("EVERY_BEFORE_TX", 0.toLong(), mContext)
                val nowTx = TrafficStats.getUidTxBytes(uid)
                val tx: Long = nowTx - beforeTx
                return rx + tx
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * 计算结果
     */
    fun getTR(mContext: Context): JSONObject {

        val json = JSONObject()
        try {
            val uid = getUid(mContext)
            if (uid != -1) {
                // （累加）下行流量
                val beforeRx = getSP("BEFORE_RX", 0.toLong(), mContext)
                val nowRx = TrafficStats.getUidRxBytes(uid)
                val totalRecordedRx = getSP("TOTAL_RX", 0.toLong(), mContext)
                // Example: BEFORE_RX 1000, now 1500 and TOTAL_RX 200 give 700. BEFORE_RX then
                // becomes 1500, so the next call adds only newer bytes.
                var totalRx = totalRecordedRx + (nowRx - beforeRx)// 累计流量消耗
                setSP("BEFORE_RX", nowRx, mContext)
                setSP("TOTAL_RX", totalRx, mContext)
                // Splitting on "_" yields [number, unit], so "1.50_KB" becomes "1.50" and "KB".
                val rxString = bytes2kb(totalRx).split("_")
                json.put("totalRxBytes", rxString[0])
                json.put("totalRxUnit", rxString[1])
                //（累加）上行流量
                val beforeTx = getSP("BEFORE_TX", 0.toLong(), mContext)
                val nowTx = TrafficStats.getUidTxBytes(uid)
                val totalRecordedTx = getSP("TOTAL_TX", 0.toLong(), mContext)
                var totalTx = totalRecordedTx + (nowTx - beforeTx)// 累计流量消耗
                setSP("BEFORE_TX", nowTx, mContext)
                setSP("TOTAL_TX", totalTx, mContext)
                val txString = bytes2kb(totalTx).split("_")
                json.put("totalTxBytes", txString[0])
                json.put("totalTxUnit", txString[1])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The object stays empty when the uid could not be found.
        return json
    }

    /**
     * 字节(b)数字转换
     * @param bytes 字节(b)
     * @return B、KB、MB、GB 大小描述
     */
    fun bytes2kb(bytes: Long): String {
        val kb = 1024f
        val mb = kb * 1024
        val gb = mb * 1024
        val bytes = bytes.toFloat()
        // The comparisons are strict, so exactly 1024 bytes gives "1024.00_B", while 1536 gives
        // "1.50_KB".
        return if (bytes > gb) {
            java.lang.String.format("%.2f", bytes / gb) + "_GB"
        } else if (bytes > mb) {
            java.lang.String.format("%.2f", bytes / mb) + "_MB"
        } else if (bytes > kb) {
            java.lang.String.format("%.2f", bytes / kb) + "_KB"
        } else {
            java.lang.String.format("%.2f", bytes) + "_B"
        }
    }

    /**
     * 获取本应用的uid  可以通过该uid查询对应的流量信息
     */
    fun getUid(mContext: Context): Int {
        var uid = -1
        try {
            // The app's own ApplicationInfo supplies the uid that keys the TrafficStats counters.
            val ai = mContext.packageManager.getApplicationInfo(
                mContext.packageName,
                PackageManager.GET_META_DATA
            )
            uid = ai.uid
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return uid
    }
}
