/*
 * Shows a full-screen dialog that cannot be cancelled, starts loading a TurboAd splash ad as soon
 * as it is constructed, and displays the ad inside the ad_root container once it is ready. The ad
 * listener controls closing: a load error or an ad close hides the container and calls
 * dismissSplashDelay. The splashPrev flag, set by dismissSplash, decides whether that close
 * happens at once or after 2000 ms.
 */
package com.normetix

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import com.engine.turbo.TurboAd
import com.engine.turbo.TurboLog
import com.engine.turbo.tn.MKAdInfo
import com.engine.turbo.tn.MKError
import com.engine.turbo.tn.MKSplashAd
import com.engine.turbo.tn.MKSplashEyeAd
import com.engine.turbo.tn.SplashAdListener

class SplashAdDialog(private val mActivity : Activity) : Dialog(mActivity) {

  private lateinit var rootView: LinearLayout
  private var mkSplashAd : MKSplashAd? = null

  /**
   * Only dismissSplash writes this flag. True means a close was requested early, so the next
   * dismissAd closes the dialog immediately.
   */
  private var splashPrev= false
  init {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.launch_ad)

    rootView = findViewById<LinearLayout>(R.id.ad_root)

    window?.let {
      it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      it.setWindowAnimations(R.style.SplashDialogAnimation)
    }

    setCanceledOnTouchOutside(false)
    setCancelable(false)

    TurboLog.isEnableLog = true

    loadSplashAd()
  }

  private fun loadSplashAd() {
    val screenWidth = mActivity.resources.displayMetrics.widthPixels
    // The height adds the status bar to the display height. For example, a 2340 px display with an
    // 80 px bar gives 2420, so the size sent with the load includes the bar area.
    val screenHeight = mActivity.resources.displayMetrics.heightPixels + getStatusBarHeight()

    val localExtra = HashMap<String, Any>()
    localExtra["key_width"] = screenWidth
    localExtra["key_height"] = screenHeight

    mkSplashAd = TurboAd.createSplashAd(mActivity, "18757301", object : SplashAdListener() {

      override fun onSplashAdShow(adInfo: MKAdInfo) {
        TurboLog.i("onSplashAdShow 开屏广告成功展示")
      }

      override fun onSplashAdLoad(placementId: String) {
        TurboLog.i("onSplashAdLoad 开屏广告成功加载: $placementId")
        // The ad is shown only when the instance exists and reports it is ready. The container is
        // made visible first so the ad has a place to draw.
        if (mkSplashAd != null && mkSplashAd!!.isAdReady) {
          rootView.visibility = View.VISIBLE
          mkSplashAd?.show(mActivity, rootView)
        }
      }

      override fun onSplashAdError(error: MKError, placementId: String) {
        TurboLog.e("onSplashAdError 开屏广告加载失败: $placementId, error: $error")
        dismissAd()
      }

      override fun onSplashAdDismiss(adInfo: MKAdInfo, mkSplashEyeAd: MKSplashEyeAd?) {
        TurboLog.i("onSplashAdDismiss 开屏广告关闭: " + adInfo.placementId)
        dismissAd()
      }
    })
    mkSplashAd?.setLocalExtra(localExtra)
    mkSplashAd?.loadAd()
  }

  private fun getStatusBarHeight(): Int {
    var statusBarHeight = 0
    // getIdentifier returns 0 when the platform dimension is missing, so in that case the height
    // stays 0.
    val resourceId = mActivity.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
      statusBarHeight = mActivity.resources.getDimensionPixelSize(resourceId)
    }
    return statusBarHeight
  }

  fun dismissAd() {
    rootView.visibility = View.GONE
    dismissSplashDelay()
  }

  fun dismissSplashDelay(){
    // Example: after dismissSplash(true), an ad close runs dismissSplash(false) right away, which
    // clears the flag and dismisses the dialog. Otherwise the dismiss is posted to the main thread
    // 2000 ms later.
    if(splashPrev){
      dismissSplash(false)
    }else {
      val handler = Handler(Looper.getMainLooper())
      handler.postDelayed({ this.dismissSplash(false) }, 2000)
    }
  }

  fun dismissSplash(prev:Boolean){
    // With true, the flag is only recorded and the dialog stays open until dismissAd acts on it.
    // With false, the dialog closes now.
    splashPrev = prev
    if(splashPrev) return
    dismiss()
  }
}
