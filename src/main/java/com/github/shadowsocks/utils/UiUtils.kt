/*
 * Collects view helpers for one screen's animations and in-layout panels, each acting only on the
 * views the caller passes in. The top toast is shown and hidden through toastAnimation, whose end
 * listener sets the view's visibility. Its timed auto-hide runs on App.app.handler with the toast
 * view as the message token, so a newer call can cancel it. playAnimation switches three Lottie
 * views between a connecting sequence, a connected check mark and an idle reset, and uses
 * cancelAnimation to rewind and hide them. The rating and upgrade panels are made visible and
 * given click listeners that record the user's choice through SPTool or open the store listing.
 */
package com.github.shadowsocks.utils

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.github.shadowsocks.App
import com.github.shadowsocks.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.widget.SpringScaleInterpolator

object UiUtils {
    /** 加载动画并以线性插值开始
    style: 动画效果样式 */
    fun getAnimation(mContext: Context, style: Int): Animation {
        // Loading throws Resources.NotFoundException if style is not an animation resource. The
        // LinearInterpolator set next replaces any interpolator the XML declares, and start()
        // makes the animation begin on the first frame it is drawn.
        val anim = AnimationUtils.loadAnimation(mContext, style)
        anim.interpolator = LinearInterpolator()
        anim.start()
        return anim
    }

    /** 显示授权选择框
    isUpgrade: 非更新弹框显示授权信息 */
    fun showDialog(layoutDialog: View,isUpgrade: Boolean,mContext: Context) {
        // Only a GONE panel is made visible here; an INVISIBLE one is left as it is. Calling this
        // on a panel that is already visible only refreshes its texts.
        if (layoutDialog.visibility == View.GONE) {
            layoutDialog.visibility = View.VISIBLE
        }
        if (isUpgrade) {
            // Strings come from the application module's R class, while view ids come from this
            // package's R. This branch does not set tv_content; showUpgradeDialog fills it right
            // after calling this.
            layoutDialog.findViewById<TextView>(R.id.tv_title).text = mContext.getString(app.o2vpn.android.R.string.title_upgrade)
            layoutDialog.findViewById<TextView>(R.id.tv_authorize).text = mContext.getString(app.o2vpn.android.R.string.text_upgrade_now)
            layoutDialog.findViewById<TextView>(R.id.tv_later).visibility = View.VISIBLE
            // The close row only hides the panel and records nothing, unlike the later button that
            // showUpgradeDialog wires.
            layoutDialog.findViewById<LinearLayout>(R.id.layout_close).setOnClickListener {
                layoutDialog.visibility = View.GONE
            }
        } else {
            layoutDialog.findViewById<TextView>(R.id.tv_title).text = mContext.getString(app.o2vpn.android.R.string.title_request_permission)
            layoutDialog.findViewById<TextView>(R.id.tv_content).text = mContext.getString(app.o2vpn.android.R.string.tips_msg)
            layoutDialog.findViewById<TextView>(R.id.tv_authorize).text = mContext.getString(app.o2vpn.android.R.string.text_authorize_use)
            layoutDialog.findViewById<TextView>(R.id.tv_later).visibility = View.GONE
        }
    }

    /** 展示Top部分的toast
    type: 0-只展示文本 1-loading 2-success √ 其他-failure ×
    msg：展示的文本
     */
    fun showTopToast(layoutToast: View,type: Int,msg: String,mContext: Context) {
        // A hide that an earlier call scheduled would hide this toast too soon.
        App.app.handler.removeCallbacksAndMessages(layoutToast)
        // The show animation starts only from INVISIBLE, the state that toastAnimation's hide
        // leaves behind. A toast that is already VISIBLE just has its text and icon replaced. The
        // view becomes VISIBLE only when the show animation ends.
        if (layoutToast.visibility == View.INVISIBLE) {
            layoutToast.startAnimation(toastAnimation(layoutToast,true,mContext))
        }
        // An empty msg keeps the previous toast's text, so a call can change only the icon, for
        // example from loading to success.
        if (!msg.isNullOrEmpty()) {
            layoutToast.findViewById<TextView>(R.id.tv_msg).text = msg
        }
        if (type > 0) {
            layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).visibility = View.VISIBLE
            // Type 3 or any larger value falls into else and gets the failure icon. Negative types
            // never reach this branch.
            val lotFile = when(type) {
                1 ->"lottie/update_node_loading.json"
                2 ->"lottie/update_node_success.json"
                else ->"lottie/update_node_failure.json"
            }
            layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).setAnimation(lotFile)
            // Type 1 loops (INFINITE) and is never hidden here; a later call must replace
            // it. Type 2 and other positive types play once and hide after 4000 ms.
            if (type != 1) {
                layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).repeatCount = 0
                // The runnable is posted with layoutToast as its token, so the
                // removeCallbacksAndMessages call at the start of the next showTopToast can cancel
                // it.
                App.app.handler.postAtTime(object : Runnable {
                    override fun run() {
                        val animation = toastAnimation(layoutToast,false,mContext)
                        layoutToast.startAnimation(animation)
                    }
                }, layoutToast, SystemClock.uptimeMillis() + 4000)
            } else {
                layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).repeatCount = LottieDrawable.INFINITE
            }
            layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).playAnimation()
        } else {
            // Here type is 0 or negative. When text is given, the icon is hidden so only the text
            // shows; with empty text the icon keeps its previous state.
            if (!msg.isNullOrEmpty()) {
                layoutToast.findViewById<LottieAnimationView>(R.id.left_lav).visibility = View.GONE
            }
            // A negative type posts no hide, so the toast stays up until a later call hides it.
            // Type 0 with text hides after 4000 ms. Type 0 with an empty msg starts the hide at
            // once, which is how a looping loading toast can be dismissed.
            if (type == 0) {
                if (!msg.isNullOrEmpty()) {
                    App.app.handler.postAtTime(object : Runnable {
                        override fun run() {
                            val animation = toastAnimation(layoutToast,false,mContext)
                            layoutToast.startAnimation(animation)
                        }
                    }, layoutToast, SystemClock.uptimeMillis() + 4000)
                } else {
                    val animation = toastAnimation(layoutToast,false,mContext)
                    layoutToast.startAnimation(animation)
                }
            }
        }
    }

    /** top toast展示隐藏动画
    isExpand： true显示，false隐藏 */
    fun toastAnimation(view: View,isExpand: Boolean,mContext: Context): Animation {
        // The two XML resources decide the motion, and getAnimation forces a linear interpolator
        // on both.
        val scaleAnimation = getAnimation(mContext,if (isExpand) app.o2vpn.android.R.anim.anim_show_toast else app.o2vpn.android.R.anim.anim_dimiss_toast)
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
            // Ending at INVISIBLE rather than GONE keeps the toast's space in the layout, and it
            // is the state that showTopToast treats as hidden. clearAnimation then detaches the
            // finished animation from the view.
            override fun onAnimationEnd(animation: Animation?) {
                view.visibility = if (isExpand) View.VISIBLE else View.INVISIBLE
                view.clearAnimation()
            }
        })
        return scaleAnimation
    }

    /** 缩放动画
    mContext： context
    style： 动画效果样式
    */
    fun getScaleAnimation(mContext: Context, style: Int): Animation {
        // Same steps as getAnimation: load the resource, force a linear interpolator, start.
        val anim: Animation = AnimationUtils.loadAnimation(mContext, style)
        anim.interpolator = LinearInterpolator()
        anim.start()
        return anim
    }

    fun leftTimeViewAnimation(): TranslateAnimation {
        // TranslateAnimation deltas are in pixels, so the view swings between 3 px left and 3 px
        // right with no vertical move. At 450 ms per pass, repeatCount 4 with REVERSE gives 5
        // passes of alternating direction, 2250 ms in all.
        val shake = TranslateAnimation(-3.0f, 3.0f, 0.0f, 0.0f)
        shake.interpolator = SpringScaleInterpolator(0.5f)
        shake.duration = 450
        shake.repeatCount = 4
        shake.repeatMode = Animation.REVERSE
        return shake
    }
    /**
     * Status -1 plays lottie_shu once and, if the service is still not connected when that pass
     * ends, swaps in a looping loading icon. BaseService.CONNECTED plays the check mark once and
     * stops lottie_shu. Any other status stops and rewinds all three views.
     */
    fun playAnimation(status: Int,lottie_shu: LottieAnimationView,lottie_icon: LottieAnimationView,lottie_view: LottieAnimationView) {
        when(status) {
            -1-> {
                // Visibility is restored here because cancelAnimation leaves lottie_shu GONE.
                lottie_shu.visibility = View.VISIBLE
                lottie_shu.playAnimation()
                // A pass that the connected state cut short leaves its listener behind.
                lottie_shu.removeAllUpdateListeners()
                lottie_shu.addAnimatorUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
                    override fun onAnimationUpdate(animation:ValueAnimator) {
                        // This listener runs on every frame. A fraction of 1f means the single
                        // pass of lottie_shu has finished. The switch to the looping loading icon
                        // happens only if App.state is not CONNECTED by then. Removing the
                        // listeners stops it from firing again on later plays.
                        if (animation.animatedFraction == 1f) {
                            // App.state is read when the pass ends, not when playAnimation was
                            // called.
                            if (App.state != BaseService.CONNECTED) {
                                cancelAnimation(lottie_shu)
                                lottie_shu.removeAllUpdateListeners()
                                // The loading icon loops until a later call replaces its animation
                                // with CONNECTED or hides it with another status.
                                lottie_icon.setAnimation("lottie/cycle_loading.json")
                                lottie_icon.repeatCount = LottieDrawable.INFINITE
                                lottie_icon.playAnimation()
                                lottie_icon.visibility = View.VISIBLE
                            }
                        }
                    }
                })
            }
            BaseService.CONNECTED-> {
                // The same lottie_icon view is reused. Overwriting its file and repeatCount ends
                // the loading loop and plays the check mark once.
                lottie_icon.setAnimation("lottie/connected_duihao.json")
                lottie_icon.repeatCount = 0
                lottie_icon.playAnimation()
                lottie_icon.visibility = View.VISIBLE
                // lottie_view's repeat count is not set here, so it plays with whatever its layout
                // configures.
                lottie_view.playAnimation()
                cancelAnimation(lottie_shu)
            } else -> {
                // Unlike the other two views, lottie_view is rewound and stopped but not hidden,
                // so it stays visible on its first frame.
                lottie_view.progress = 0f
                lottie_view.cancelAnimation()
                cancelAnimation(lottie_icon)
                cancelAnimation(lottie_shu)
            }
        }
    }
    fun cancelAnimation(lottieView: LottieAnimationView) {
        // Rewinding to progress 0 before cancelling leaves the view on its first frame. GONE
        // removes it from the layout, so whoever plays it next must set it VISIBLE again, as the
        // -1 branch does.
        lottieView.progress = 0f
        lottieView.cancelAnimation()
        lottieView.visibility = View.GONE
    }

    fun playOrStopTrafficAnimation(isShow: Boolean,lav_download: LottieAnimationView,lav_upload: LottieAnimationView,iv_upload: ImageView,iv_download: ImageView) {
        // The animated and static icons are always switched as opposite pairs, so exactly one of
        // each download and upload pair is visible after any call.
        if (isShow) {
            lav_download.visibility = View.VISIBLE
            lav_upload.visibility = View.VISIBLE
            iv_upload.visibility = View.GONE
            iv_download.visibility = View.GONE
        } else {
            lav_download.visibility = View.GONE
            lav_upload.visibility = View.GONE
            iv_upload.visibility = View.VISIBLE
            iv_download.visibility = View.VISIBLE
        }
    }

    fun changeLayoutWidth(topLayout: LinearLayout,bottomLayout: LinearLayout) {
        // measuredWidth is 0 until the views have been measured, so this is meaningful only after
        // a layout pass.
        val topWidth = topLayout.measuredWidth
        val bottomWidth = bottomLayout.measuredWidth
        if (topWidth != bottomWidth) {
            // The cast requires bottomLayout's parent to be a RelativeLayout and throws
            // ClassCastException otherwise. Only the bottom follows the top: a 320 px top and a
            // 280 px bottom make the bottom 320 px. Equal widths skip the reassignment and the
            // layout request it triggers.
            val layoutParams = bottomLayout.layoutParams as RelativeLayout.LayoutParams
            layoutParams.width = topWidth
            bottomLayout.layoutParams = layoutParams
        }
    }

    /** 显示评分选择框
     */
    fun showRatingDialog(mContext: Context,layoutDialog: View) {
        if (layoutDialog.visibility == View.GONE) {
            layoutDialog.visibility = View.VISIBLE
        }
        // Each call sets new listeners that replace those of earlier calls, since a view holds a
        // single click listener.
        layoutDialog.findViewById<TextView>(R.id.tv_rating_now).setOnClickListener {
            // The choice to rate is stored before the store is opened, so it is kept even if the
            // launch fails.
            SPTool.setSP("KEY_NEED_REMIND_RATING",false,mContext)
            layoutDialog.visibility = View.GONE
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                // The store app is targeted only when hasInstallGooglePlay reports it and some
                // activity resolves the intent; otherwise the web listing opens. That fallback URL
                // uses a fixed package id, while the market link uses the running package name.
                if (hasInstallGooglePlay(mContext) && intent.resolveActivity(mContext.packageManager) != null) {
                    intent.data = Uri.parse("market://details?id=${mContext.packageName}")
                    intent.setPackage("com.android.vending")
                    mContext.startActivity(intent)
                } else {
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=app.o2vpn.android")
                    mContext.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        layoutDialog.findViewById<LinearLayout>(R.id.layout_rating_close).setOnClickListener {
            // The time is stored in whole seconds, so 12,345 ms becomes 12. Close and later write
            // the same key, so both count as a refusal.
            SPTool.setSP("KEY_REFUSE_RATING_TIME",System.currentTimeMillis() / 1000,mContext)
            layoutDialog.visibility = View.GONE
        }
        layoutDialog.findViewById<TextView>(R.id.tv_rating_later).setOnClickListener {
            SPTool.setSP("KEY_REFUSE_RATING_TIME",System.currentTimeMillis() / 1000,mContext)
            layoutDialog.visibility = View.GONE
        }
    }

    /** 显示升级选择框
    version：升级的版本
    apkUrl：升级包
     */
    fun showUpgradeDialog(mContext: Context,layoutDialog: View,version: String,apkUrl: String,content: String) {
        // With isUpgrade set, showDialog supplies the title, button text, visible later button and
        // close handler. The content is written afterwards, so the upgrade text replaces whatever
        // tv_content held.
        showDialog(layoutDialog,true,mContext)
        layoutDialog.findViewById<TextView>(R.id.tv_content).text = content
        layoutDialog.findViewById<TextView>(R.id.tv_authorize).setOnClickListener {
            // Accepting writes no preference; only the later button stores the version.
            layoutDialog.visibility = View.GONE
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                if (hasInstallGooglePlay(mContext) && intent.resolveActivity(mContext.packageManager) != null) {
                    intent.data = Uri.parse("market://details?id=${mContext.packageName}")
                    intent.setPackage("com.android.vending")
                    mContext.startActivity(intent)
                } else {
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=app.o2vpn.android")
                    mContext.startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        layoutDialog.findViewById<TextView>(R.id.tv_later).setOnClickListener {
            // The declined version string is stored under KEY_REFUSE_UPGRADE_VERSIONS. The close
            // row wired by showDialog hides the panel without storing it.
            SPTool.setSP("KEY_REFUSE_UPGRADE_VERSIONS",version,mContext)
            layoutDialog.visibility = View.GONE
        }
    }
}
