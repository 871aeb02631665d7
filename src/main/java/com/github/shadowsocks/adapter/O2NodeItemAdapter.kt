/*
 * Binds a RealmList of node records to list rows. getView reuses any row passed back to it and
 * reads that row's ViewHolder from the view tag. It binds only items that are NodesItemRealm.
 * updateItemView then sets the name, the selection icon and the ping display. resId maps a parsed
 * millisecond value to one of five signal drawables.
 */
package com.github.shadowsocks.adapter

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.o2vpn.android.R

import com.github.shadowsocks.realm.NodesItemRealm

import io.realm.RealmList

/**
 * mData is read by index on every call, so the row count and row contents follow the list as it is
 * when the adapter is asked.
 */
class O2NodeItemAdapter(private val mContext : Context, private val mData : RealmList<Any>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View
        val viewHolder : ViewHolder
        // Null means there is no recycled row. A new layout is inflated and a holder is built for
        // it, and that holder stores itself in the tag so later reuse skips the view lookups.
        if (convertView == null) {
            view = View.inflate(mContext, R.layout.layout_node_list_item, null)
            viewHolder = ViewHolder(view)
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        // Items of any other type leave the row untouched, including content left over from a
        // recycled row.
        if(getItem(position) is NodesItemRealm) {
            val nodesItemRealm : NodesItemRealm = getItem(position) as NodesItemRealm
            updateItemView(nodesItemRealm, viewHolder)
        }
        return view
    }

    /**
     * Looks up the row's child views once. The init block must run on each newly inflated view,
     * because getView casts the tag back to this type when the row is reused.
     */
    inner class ViewHolder(view : View) {

        val tvName : TextView = view.findViewById(com.github.shadowsocks.R.id.tv_name)
        val ivPing : ImageView = view.findViewById(com.github.shadowsocks.R.id.iv_ping)
        val tvPing : TextView = view.findViewById(com.github.shadowsocks.R.id.tv_ping)
        val cb : ImageView = view.findViewById(com.github.shadowsocks.R.id.iv_cb)
        val ivLoading : ImageView = view.findViewById(com.github.shadowsocks.R.id.iv_loading)

        init {
            view.tag = this
        }
    }

    private fun updateItemView(nodesItemRealm : NodesItemRealm, viewHolder : ViewHolder) {
        viewHolder.tvName.text = nodesItemRealm.name
        viewHolder.cb.setImageResource(if (nodesItemRealm.isChecked) R.drawable.ic_node_checked else R.drawable.ic_node_normal)
        // A null or empty ping hides all three ping views with INVISIBLE, which keeps their space
        // in the row layout.
        if (nodesItemRealm.getPing() == null || nodesItemRealm.getPing()!!.isEmpty()) {
            viewHolder.ivPing.visibility = View.INVISIBLE
            viewHolder.ivLoading.visibility = View.INVISIBLE
            viewHolder.tvPing.visibility = View.INVISIBLE
        } else {
            // The exact text "Loading" shows and starts the animated background; the cast requires
            // that background to be an AnimationDrawable.
            if (nodesItemRealm.getPing().equals("Loading")) {
                viewHolder.ivLoading.visibility = View.VISIBLE
                (viewHolder.ivLoading.background as AnimationDrawable).start()
                viewHolder.ivPing.visibility = View.GONE
                viewHolder.tvPing.visibility = View.INVISIBLE
            } else {
                // Any other value stops the animation, so a recycled row that was loading stops
                // animating.
                viewHolder.ivLoading.visibility = View.GONE
                (viewHolder.ivLoading.background as AnimationDrawable).stop()
                viewHolder.tvPing.visibility = View.VISIBLE
                viewHolder.tvPing.text = nodesItemRealm.getPing()
                viewHolder.ivPing.visibility = View.VISIBLE
                // A timeout is detected by comparing against the string resource text, so the
                // stored ping must use that same text.
                if (nodesItemRealm.getPing()!! == mContext.getString(R.string.text_timeout)) {
                    viewHolder.tvPing.setTextColor(ContextCompat.getColor(mContext, R.color.color_fc5d60))
                    viewHolder.ivPing.setImageResource(R.drawable.icon_single0)
                } else {
                    viewHolder.tvPing.setTextColor(ContextCompat.getColor(mContext, R.color.color_768392))
                    // Any other text must be a number with an optional "ms" suffix; " 320ms"
                    // becomes 320, while non-numeric text makes parseInt throw.
                    val ms = Integer.parseInt(nodesItemRealm.getPing()!!.replace("ms", "").trim())
                    viewHolder.ivPing.setImageResource(resId(ms))
                }
            }
        }
    }

    /**
     * The position is used as the id, so ids shift when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return mData[position]
    }

    override fun getCount(): Int {
        return mData.size
    }

    /**
     * Favorites get one type and all other nodes another; the cast requires every element to be a
     * NodesItemRealm.
     */
    override fun getItemViewType(position: Int): Int {
        return if((getItem(position) as NodesItemRealm).getIsFavorite()) {
            -1
        } else 2
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    /**
     * Upper bounds are exclusive: 249 gives icon_single4, 250 gives icon_single3, 998 gives
     * icon_single1, and 999 or more gives icon_single0.
     */
    private fun resId(ms: Int): Int {
        return if (ms < 250) {
            R.drawable.icon_single4
        } else if (ms < 450) {
            R.drawable.icon_single3
        } else if (ms < 800) {
            R.drawable.icon_single2
        } else if (ms < 999) {
            R.drawable.icon_single1
        } else {
            R.drawable.icon_single0
        }
    }
}
