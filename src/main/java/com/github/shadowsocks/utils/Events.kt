/*
 * Sends Firebase Analytics events, either every time or gated by a boolean flag kept through
 * SPTool. It also keeps the source_GooglePlay user property in step with a yes/no value cached
 * under KEY_INSTALL_GP_ORNOT.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.os.Bundle
import com.github.shadowsocks.App

object Events {
    fun customEvent(key: String,context:Context){
        // False is written under the key before logging, so a later call that reads it back skips
        // the event.
        if(SPTool.getSP(key, true, context)){
            SPTool.setSP(key, false, context)
            App.firebaseAnalytics.logEvent(key, null)
        }

    }

    fun customEvent(name: String){
        App.firebaseAnalytics.logEvent(name, null)
    }

    fun customEvent(name: String,bundle: Bundle){
        App.firebaseAnalytics.logEvent(name, bundle)
    }


    fun setUserProperties(context: Context){
        val isInstalled = hasInstallGooglePlay(context)
        val v = if(isInstalled) "yes" else "no"
        // 获取当前参数
        val sp = SPTool.getSP("KEY_INSTALL_GP_ORNOT", "", context)
        // The property is sent only when nothing is cached yet or the value has changed, e.g.
        // cached "no" and now "yes".
        if(sp.isEmpty()){
            SPTool.setSP("KEY_INSTALL_GP_ORNOT", v, context)
            App.firebaseAnalytics.setUserProperty("source_GooglePlay", v)
        }else if(sp != v){ //跟上次对比值不一样，需要更新了
            SPTool.setSP("KEY_INSTALL_GP_ORNOT", v, context)
            App.firebaseAnalytics.setUserProperty("source_GooglePlay", v)

        }

    }
}
