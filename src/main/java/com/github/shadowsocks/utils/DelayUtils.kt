/*
 * Measures how long a plain HTTP(S) request to a server and port takes and returns it as text such
 * as "100ms". It returns an empty string when the URL cannot be opened, the request fails, or the
 * reply is neither 200 nor 502.
 */
package com.github.shadowsocks.utils

import java.net.HttpURLConnection
import java.net.URL

fun testDelay(server: String, port: String): String {
    var connection: HttpURLConnection? = null
    try {
        val sb = StringBuilder()
        // Any port containing 443, such as 8443, gets https.
        if (port.contains("443")) {
            sb.append("https://")
            sb.append(server)
            sb.append(":")
            sb.append(port)
        } else {
            sb.append("http://")
            sb.append(server)
            sb.append(":")
            sb.append(port)
        }
        val url = URL(sb.toString())
        connection = url.openConnection() as HttpURLConnection
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtils.e("DelayUtils", Unit.toString())
        return ""
    }
    try {
        // Both timeouts are set before responseCode, because reading responseCode is what opens
        // the connection.
        connection!!.connectTimeout = 5000
        connection.readTimeout = 5000
        val start = System.currentTimeMillis()
        val httpCode = connection.responseCode

        if (httpCode != HttpURLConnection.HTTP_OK && httpCode != HttpURLConnection.HTTP_BAD_GATEWAY) {
            return ""
        }

        // The elapsed time covers the connect and the response headers and is divided by 6, so 600
        // ms gives "100ms".
        val time = (System.currentTimeMillis() - start) / 6

        return "" + time + "ms"
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtils.e("DelayUtils", Unit.toString())
        return ""
    } finally {
        connection?.disconnect()
    }
}
