/*
 * Fetches a subscription's node list and a version TXT record through OkHttp, and reports results
 * through HttpCallback with a type tag and a code of 0 or 1. getNodes parses the response and
 * keeps only https nodes, stamping each with the subscription URL. It carries checked and favorite
 * flags over by node name from the stored copy, then replaces what O2RealmTool holds. checkVersion
 * asks Cloudflare's DNS-over-HTTPS JSON endpoint for a TXT record and passes back the first
 * answer's data. Both methods enqueue their request, so callbacks arrive on an OkHttp background
 * thread, not the main thread.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import app.o2vpn.android.R
import com.github.shadowsocks.bean.DNSQueryBean
import com.github.shadowsocks.bean.ErrorBean
import com.github.shadowsocks.bean.ServicesBean
import com.github.shadowsocks.realm.HTTPSItemBean
import com.github.shadowsocks.realm.NodesRealm
import com.github.shadowsocks.realm.O2RealmTool
import com.google.gson.Gson
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpUtils private constructor() {

    /**
     * Also stored as subUrl on the saved nodes and used as the lookup key for the previously
     * stored copy.
     */
    private val NODE_URL = "https://api.subscription.example/api/v1/services/SERVICE_ID/subscription/v2/SUBSCRIPTION_TOKEN"
    private val CHECK_VERSION_URL = "https://cloudflare-dns.com/dns-query?name=android.update.app.example&type=TXT"

    /**
     * Single shared instance, created on first access under a lock.
     */
    companion object {
        val instance: OkHttpUtils by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            OkHttpUtils()
        }
    }

    /**
     * Builds a new client on every call, each with 5 s connect and read timeouts; no client is
     * kept between calls.
     */
    fun getClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
    }

    fun checkVersion(context: Context, callBack: HttpCallback) {
        LogUtils.e("OkHttpUtils", "checkVersion.......")
        AsyncTask.execute {
            val request = Request.Builder()
                    .url(CHECK_VERSION_URL)
                    .addHeader("accept", "application/dns-json")
                    .get()
                    .build()

            getClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    // Only transport errors land here; an HTTP error status still goes to
                    // onResponse.
                    callBack.callback("CHECK_VERSION", 1, "failure")
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.body()!!.string()
                        LogUtils.e("OkHttpUtils", "checkVersion.......result...." + result)
                        if (!TextUtils.isEmpty(result)) {
                            // Every backslash in the body is dropped before Gson parses it; both
                            // the raw and the stripped text are logged.
                            var resultTemp = result.replace("\\","")
                            LogUtils.e("OkHttpUtils", "checkVersion.......result2...." + resultTemp)
                            var dnsInfo = Gson().fromJson<DNSQueryBean>(resultTemp,DNSQueryBean::class.java)
                            // The first Answer's data is passed on with code 0; an empty body, no
                            // answers, empty data or a parse exception produce no callback at all.
                            if(dnsInfo != null && !dnsInfo.Answer.isEmpty() && dnsInfo.Answer.size != 0){
                                var data = dnsInfo.Answer.get(0).data
                                if (!TextUtils.isEmpty(data)) {
                                    callBack.callback("CHECK_VERSION", 0, data)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
        }
    }


    fun getNodes(context: Context ,callBack: HttpCallback) {
        LogUtils.e("OkHttpUtils", "getProductNodes...........")
        AsyncTask.execute {
            val request = Request.Builder()
                    .url("$NODE_URL?protocol=https&client=jetstream&mode=chinaViaProxy")
                    .get()
                    .build()
            getClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callBack.callback("GET_SERVICES_PROFILE", 1, "failure")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = response.body()!!.string()
                        // The response carries account credentials, so only its size is logged
                        LogUtils.e("OkHttpUtils", "getProductNodes.......result...." + result.length)
                        if (!TextUtils.isEmpty(result)) {
                            // The body is first read as an error shape; a non-empty message goes
                            // back with code 1 and nothing is stored.
                            var errorInfo = Gson().fromJson(result, ErrorBean::class.java)
                            if (errorInfo.message.isNullOrEmpty()) {
                                // The same body is parsed twice more: ServicesBean gives each
                                // node's type and raw properties, and NodesRealm gives the
                                // credentials and the node objects that get stored.
                                var newServiceProfile = Gson().fromJson<ServicesBean>(result, ServicesBean::class.java)
                                var nodesRealm = NodesRealm()
                                var nodesRealmNew = Gson().fromJson<NodesRealm>(result, NodesRealm::class.java)

                                nodesRealm.subUrl = NODE_URL
                                nodesRealm.username = nodesRealmNew.username
                                nodesRealm.password = nodesRealmNew.password

                                // Index i addresses both parsed node lists, so they must hold the
                                // same nodes in the same order; only https nodes are copied into
                                // the new NodesRealm, and others are dropped.
                                for (i in 0 until newServiceProfile.nodes.size) {
                                    var nodeItem = newServiceProfile.nodes[i]
                                    if (nodeItem.type == "https") {
                                        when (nodeItem.type) {
                                            "https" -> {
                                                // The properties object is written back to JSON and
                                                // read as HTTPSItemBean, then NODE_URL is set on it,
                                                // on its tls part, on the node's location and on the
                                                // node itself.
                                                var httpsNew = Gson().fromJson(Gson().toJson(nodeItem.properties), HTTPSItemBean::class.java)
                                                httpsNew.tls!!.subUrl = NODE_URL
                                                httpsNew.subUrl = NODE_URL

                                                nodesRealmNew.nodes[i]!!.location!!.subUrl = NODE_URL
                                                nodesRealmNew.nodes[i]!!.httpsItemBean = httpsNew
                                                nodesRealmNew.nodes[i]!!.subUrl = NODE_URL
                                                nodesRealm.nodes.add(nodesRealmNew.nodes[i])
                                            }
                                        }
                                    }
                                }

                                // The stored copy must be read before clearRealm runs, otherwise
                                // the old checked and favorite flags could not be restored.
                                var nodesRealmOld = O2RealmTool.queryNodesBean(NODE_URL)
                                O2RealmTool.clearRealm()

                                if (nodesRealmOld != null && !nodesRealmOld.nodes.isEmpty()) {
                                    var nodeChecked = ArrayList<String>()
                                    var nodeFavoriate = ArrayList<String>()

                                    // Remember which stored nodes were checked or marked as favorite
                                    for (i in 0 until nodesRealmOld.nodes.size) {
                                        var oldItem = nodesRealmOld.nodes[i]!!
                                        if (oldItem.isChecked) {
                                            nodeChecked.add(oldItem.name!!)
                                        }
                                        if (oldItem.isFavorite) {
                                            nodeFavoriate.add(oldItem.name!!)
                                        }
                                    }

                                    // Flags are restored by name: old A checked and B favorite,
                                    // with new nodes A and C, gives A checked and no favorite; a
                                    // renamed node loses its flags and duplicate names all get
                                    // them.
                                    if (!nodeChecked.isEmpty()) {
                                        for (i in 0 until nodesRealm.nodes.size) {
                                            if (nodeChecked.contains(nodesRealm.nodes[i]!!.name)) {
                                                nodesRealm.nodes[i]!!.isChecked = true
                                            }
                                        }
                                    }

                                    if(!nodeFavoriate.isEmpty()){
                                        for (i in 0 until nodesRealm.nodes.size) {
                                            if (nodeFavoriate.contains(nodesRealm.nodes[i]!!.name)) {
                                                nodesRealm.nodes[i]!!.isFavorite = true
                                            }
                                        }
                                    }
                                }

                                // After storing, setCheckedNodeItem runs, then success code 0 is
                                // sent with the msg_synced string.
                                O2RealmTool.add(nodesRealm)
                                O2RealmTool.setCheckedNodeItem()
                                callBack.callback("GET_SERVICES_PROFILE", 0, context.getString(R.string.msg_synced))
                            }else {
                                callBack.callback("GET_SERVICES_PROFILE", 1, errorInfo.message!!)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any exception, including a null body or node field hit by !!, ends with
                        // code 1 and the text_unknown_error string; an empty body sends nothing.
                        callBack.callback("GET_SERVICES_PROFILE", 1, context.getString(R.string.text_unknown_error))
                    }

                }
            })
        }
    }

    /**
     * type is CHECK_VERSION or GET_SERVICES_PROFILE; code is 0 for success and 1 for failure, with
     * message holding the TXT data, sync text or error text.
     */
    interface HttpCallback {

        fun callback(type: String, code: Int, message: String)

    }
}
