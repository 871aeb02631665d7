// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here. A load ends in no-fill
// unless a test's own call puts its ad unit in MobileAds.fillForTest; a filled ad shows at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /**
     * The ad units that get an ad; set by a test's own call only.
     */
    @JvmStatic
    var fillForTest = emptySet<String>()

    internal fun answer(adUnitId: String?, onFilled: () -> Unit, onFailed: (Int) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId in fillForTest) onFilled() else onFailed(AdRequest.ERROR_CODE_NO_FILL)
        }
    }

    @JvmStatic
    fun initialize(context: Context?) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var isLoaded = false
        private set
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    /**
     * An ad unit missing from fillForTest always gets no-fill, unlike the real SDK, which requests
     * an ad over the network.
     */
    fun loadAd(request: AdRequest) = MobileAds.answer(adUnitId, {
        isLoaded = true
        listener?.onAdLoaded()
    }, { listener?.onAdFailedToLoad(it) })

    /**
     * Opens and closes at once and draws nothing, unlike a real interstitial, which stays on
     * screen until the user dismisses it.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        listener?.onAdOpened()
        listener?.onAdClosed()
    }
}
