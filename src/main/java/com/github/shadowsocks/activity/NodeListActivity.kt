/*
 * Shows the stored node list, lets the user pick one node as the checked node, and measures each
 * node's delay. Nodes flow from O2RealmTool.queryNodesBean into dataList, which the adapter
 * displays. getNodes fetches nodes over the network, and its reply comes back through callback,
 * which reloads dataList and starts a delay run. A run keeps its state in disposable and disList,
 * and resetDataView clears that state so another run can begin. Picking a node updates the stored
 * checked node, moves the isChecked flag in the list, and reloads the service when connected.
 */
package com.github.shadowsocks.activity

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.shadowsocks.App
import com.github.shadowsocks.R
import com.github.shadowsocks.adapter.O2NodeItemAdapter
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.realm.NodesItemRealm
import com.github.shadowsocks.realm.O2RealmTool
import com.github.shadowsocks.utils.Events
import com.github.shadowsocks.utils.OkHttpUtils
import com.github.shadowsocks.utils.TrafficUtils
import com.github.shadowsocks.utils.UiUtils
import com.github.shadowsocks.utils.testDelay
import com.github.shadowsocks.widget.slidemenulistview.SwipeMenuListView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

import org.jetbrains.anko.runOnUiThread

class NodeListActivity : BaseActivity(), OkHttpUtils.HttpCallback {

    /**
     * Built once in setAdapter; later methods dereference it with !!, so setAdapter must run
     * before updateAdapter or any delay run.
     */
    var adapter: O2NodeItemAdapter? = null
    var mContext: Context? = null
    /**
     * Non-null while a delay run is active; startTestDelay starts nothing while it is set, and
     * only resetDataView and onDestroy set it back to null.
     */
    private var disposable: Disposable? = null
    /**
     * Holds one subscription per node of the current run, so resetDataView can dispose the ones
     * still pending.
     */
    var disList: ArrayList<Disposable>? = null
    /**
     * The list handed to the adapter in setAdapter; updateAdapter clears and refills this same
     * instance rather than assigning a new one.
     */
    private val dataList = RealmList<Any>()
    private var isTestingAll = false

    /**
     * Order matters: updateAdapter calls adapter!!, so setAdapter has to come before it, while
     * loadData may already start a network fetch.
     */
    override fun initView() {
        mContext = this
        loadData()
        setAdapter()
        updateAdapter()
        addClickEvent()
    }

    private fun loadData() {
        // A fetch starts only when no node is stored as checked; otherwise the stored list is
        // shown as it is.
        if (O2RealmTool.getCheckedNodeItem() == null) {
            UiUtils.showTopToast(
                findViewById(R.id.layout_toast_top),
                1,
                getString(app.o2vpn.android.R.string.text_update_node),
                mContext!!
            )
            OkHttpUtils.instance
                .getNodes(mContext!!, this@NodeListActivity)
        }
    }

    private fun setAdapter() {
        adapter = O2NodeItemAdapter(mContext!!, dataList)
        findViewById<SwipeMenuListView>(R.id.swipeListView).adapter = adapter
        findViewById<SwipeMenuListView>(R.id.swipeListView).setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (adapter != null && adapter!!.count != 0) {
                    val node = adapter!!.getItem(position) as NodesItemRealm
                    // Tapping the node that is already checked does nothing, so the service is not
                    // reloaded for the same node.
                    if (!node.isChecked) {
                        Events.customEvent("nodeSelected")
                        O2RealmTool.updateCheckedNodeItem(node.name!!)
                        // The loop clears the first checked item it finds; with 4 items and item 2
                        // checked, it stops at pos 2. The tapped node was unchecked, so it is
                        // never the one cleared before it is marked below.
                        val size = adapter!!.count - 1
                        if (size >= 0) {
                            for (pos in 0..size) {
                                val nodeCheck = adapter!!.getItem(pos) as NodesItemRealm
                                if (nodeCheck.isChecked) {
                                    nodeCheck.isChecked = false
                                    break
                                }
                                if (pos == size) {
                                    break
                                }
                            }
                        }
                        node.isChecked = true
                        adapter!!.notifyDataSetChanged()
                        // Runs after both the stored choice and the in-list flags are updated, so
                        // a reload sees the new node.
                        switchVpn()
                    }
                }
            }
        })
    }

    private fun addClickEvent() {
        findViewById<LinearLayout>(R.id.layout_back).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.layout_refresh).setOnClickListener {
            // Stays disabled until callback runs, so a second request cannot start while one is
            // pending.
            findViewById<LinearLayout>(R.id.layout_refresh).isEnabled = false
            UiUtils.showTopToast(
                findViewById(R.id.layout_toast_top),
                1,
                getString(app.o2vpn.android.R.string.text_update_node),
                mContext!!
            )
            OkHttpUtils.instance
                .getNodes(mContext!!, this@NodeListActivity)
        }
        findViewById<LinearLayout>(R.id.layout_test_delay).setOnClickListener {
            startTestDelay()
        }
    }

    // Measures the delay of every node; the list is refreshed as each result comes in
    private fun startTestDelay() {
        // A tap while a run is active is ignored, as is a tap when the list is empty.
        if (disposable == null) {
            if (adapter == null || adapter!!.count == 0) {
                return
            }
            isTestingAll = true
            // Re-enabled only by resetDataView, either when every result has arrived or when the
            // list is reloaded.
            findViewById<LinearLayout>(R.id.layout_test_delay).isEnabled = false
            val delayResults = ArrayList<String>()
            disList = ArrayList()

            // The outer chain only marks every item as loading and starts one subscription per
            // node, on the main thread that also changes the list; the results arrive there too.
            disposable = Observable.just(dataList)
                .map { list ->
                    for (item in list) {
                        // Every element comes from nodeItems.nodes in updateAdapter, which is why
                        // this cast is expected to hold.
                        val data = item as NodesItemRealm
                        data.ping = "Loading"
                        // Each check runs testDelay on an io thread, and its result is handled on
                        // the main thread, so the list and the adapter are only touched there.
                        val checkDis = Observable.just(data)
                            .map { node ->
                                return@map testDelay(
                                    node.host.toString(),
                                    node.port.toString()
                                )
                            }
                            // A check that throws gives an empty result, shown and counted as a
                            // timeout.
                            .onErrorReturnItem("")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { delay ->
                                    data.ping = if (delay.isNullOrEmpty()) {
                                        // An empty or null delay is shown as the timeout text, but
                                        // it is still added to delayResults, so it counts toward
                                        // finishing the run.
                                        mContext!!.getString(app.o2vpn.android.R.string.text_timeout)
                                    } else {
                                        delay
                                    }
                                    adapter!!.notifyDataSetChanged()
                                    // The run ends once the number of results equals the item
                                    // count.
                                    delayResults.add(delay)
                                    // With 5 items, the fifth result to arrive, in whatever order,
                                    // calls resetDataView, which re-enables the button and clears
                                    // disposable.
                                    if (delayResults.size == adapter!!.count) {
                                        resetDataView()
                                    }
                                },
                                { failed ->
                                }
                            )
                        disList!!.add(checkDis)
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Runs once the loop has set every item to "Loading", so all items show
                        // that text before any result arrives.
                        adapter!!.notifyDataSetChanged()
                    },
                    {

                    }
                )
        }
    }

    override fun callback(type: String, code: Int, result: String) {
        // The work is posted to the UI thread because it changes views and the adapter.
        mContext!!.runOnUiThread {
            // Re-enabled on success and on failure alike; a code other than 0 leaves the list
            // unchanged.
            findViewById<LinearLayout>(R.id.layout_refresh).isEnabled = true
            if (code == 0) {
                UiUtils.showTopToast(
                    findViewById(R.id.layout_toast_top),
                    2,
                    getString(app.o2vpn.android.R.string.text_update_node_success),
                    mContext!!
                )
                updateAdapter()
            } else {
                UiUtils.showTopToast(
                    findViewById(R.id.layout_toast_top),
                    3,
                    getString(app.o2vpn.android.R.string.text_update_node_failed),
                    mContext!!
                )
            }
        }
    }

    private fun updateAdapter() {
        val nodeItems = O2RealmTool.queryNodesBean()
        // A missing or empty stored list leaves dataList and the views untouched, so the no-node
        // layout stays as it was.
        if (nodeItems != null && nodeItems.nodes.isNotEmpty()) {
            dataList.clear()
            dataList.addAll(nodeItems.nodes)
            mContext!!.runOnUiThread {
                findViewById<ConstraintLayout>(R.id.layout_no_node).visibility = View.GONE
                adapter!!.notifyDataSetChanged()
                // Every successful load starts a delay test of the new items; a running test ends
                // first.
                resetDataView()
                startTestDelay()
            }
        }
    }

    private fun switchVpn() {
        // Only when connected are the traffic totals cleared and the service reloaded, after
        // a 500 ms delay.
        if (App.state == BaseService.CONNECTED) {
            App.app.handler.postDelayed({
                // Traffic totals are cleared before the reload.
                TrafficUtils.clearTotalTXRX(mContext!!)
                App.app.reloadService()
            }, 500)
        }
    }

    override fun initLayout(): Int {
        return app.o2vpn.android.R.layout.activity_node_list
    }

    /**
     * Disposes every pending per-node check, then clears the run state; it can be called whether
     * or not a run is active.
     */
    internal fun resetDataView() {
        if (disList != null && disList!!.isNotEmpty()) {
            for (dis in disList!!) {
                if (!dis.isDisposed) {
                    dis.dispose()
                }
            }
            disList!!.clear()
        }
        // Clearing this lets startTestDelay begin a new run. The outer subscription is not
        // disposed here, only dropped.
        disposable = null
        isTestingAll = false
        findViewById<LinearLayout>(R.id.layout_test_delay).isEnabled = true
    }

    override fun onDestroy() {
        // The outer subscription is disposed here, before resetDataView sets the field to null.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
            disposable = null
        }
        resetDataView()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // While the top toast layout is visible, Back calls showTopToast with an empty message
        // instead of leaving; the activity finishes only once that layout is not visible.
        if (findViewById<ConstraintLayout>(R.id.layout_toast_top).visibility == View.VISIBLE) {
            UiUtils.showTopToast(findViewById(R.id.layout_toast_top), 0, "", mContext!!)
        } else {
            super.onBackPressed()
        }
    }
}
