// Stand-in for Google Mobile Ads' rewarded ads (see MobileAds): no-fill unless a test fills it; a
// filled ad is watched to the end at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

interface RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(rewardItem: RewardItem)
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

class RewardedAd(context: Context?, private val adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) = MobileAds.answer(adUnitId, {
        isLoaded = true
        callback.onRewardedAdLoaded()
    }, { callback.onRewardedAdFailedToLoad(it) })

    fun show(activity: Activity, callback: RewardedAdCallback) {
        if (!isLoaded) return callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR)
        isLoaded = false
        callback.onRewardedAdOpened()
        // The reward comes at once, unlike a real rewarded ad, which grants it only after the user
        // watches.
        callback.onUserEarnedReward(object : RewardItem {})
        callback.onRewardedAdClosed()
    }
}
