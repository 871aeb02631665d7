/*
 * Runs a loop posted to the view itself every 3 seconds. startScroll shows the next text at once
 * and reposts the loop; stopScroll removes the pending post.
 */
package com.github.shadowsocks.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the texts of its list in turn, one every few seconds, while scrolling.
 */
class ScrollTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var list: List<String> = emptyList()
    private var index = 0
    private val next = object : Runnable {
        override fun run() {
            // An empty list ends the loop, which restarts only through startScroll.
            if (list.isEmpty()) return
            text = list[index++ % list.size]
            postDelayed(this, 3000)
        }
    }

    /**
     * Counting restarts at the first text, and a running loop picks up the new list on its next
     * step.
     */
    fun setList(list: List<String>) {
        this.list = list
        index = 0
    }

    fun startScroll() {
        removeCallbacks(next)
        next.run()
    }

    fun stopScroll() {
        removeCallbacks(next)
    }
}
