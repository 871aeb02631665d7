/*
 * Template for activities: onCreate sets the layout id from initLayout, then calls initView, so
 * views exist by then.
 */
package com.github.shadowsocks.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    abstract fun initView()
    abstract fun initLayout(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayout())
        initView()
    }
}
