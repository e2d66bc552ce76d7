// Stand-in for the Yandex Mobile Ads SDK's banner, an ad service that can't be reached here. A sticky
// banner is as high as the 320x50 dp proportion gives at its width, and never under 50 dp. A loaded
// banner shows as a solid block of its size.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlin.math.roundToInt

class BannerAdSize private constructor(val width: Int, val height: Int) {
  companion object {
    fun stickySize(context: Context, width: Int) = BannerAdSize(width, maxOf(50, width * 50 / 320))
  }
}

interface BannerAdEventListener {
  fun onAdLoaded()

  fun onAdFailedToLoad(adRequestError: AdRequestError)

  fun onAdClicked()

  fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : FrameLayout(context) {
  private val service = Handler(Looper.getMainLooper())
  private var size: BannerAdSize? = null
  private var listener: BannerAdEventListener? = null

  val adSize: BannerAdSize? get() = size

  fun setAdSize(size: BannerAdSize) {
    this.size = size
  }

  fun setBannerAdEventListener(listener: BannerAdEventListener?) {
    this.listener = listener
  }

  fun loadAd(request: AdRequest) {
    // The answer here comes from the block id alone, with no ad request, whereas the SDK asks its
    // ad service.
    service.post {
      val error = request.error
      if (error != null) {
        listener?.onAdFailedToLoad(error)
      } else {
        minimumHeight = ((size?.height ?: 0) * resources.displayMetrics.density).roundToInt()
        setBackgroundColor(Color.rgb(0x0E, 0xA5, 0xE9))
        listener?.onAdLoaded()
      }
    }
  }

  /** Stops a pending result: nothing is reported after this. */
  fun destroy() {
    service.removeCallbacksAndMessages(null)
    listener = null
  }
}
