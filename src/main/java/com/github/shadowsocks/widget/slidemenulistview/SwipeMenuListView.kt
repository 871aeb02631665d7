package com.github.shadowsocks.widget.slidemenulistview

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * The node list. The screen uses only its adapter and item clicks.
 */
class SwipeMenuListView(context: Context, attrs: AttributeSet? = null) : ListView(context, attrs)
