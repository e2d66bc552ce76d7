// Stand-in for the Yandex Mobile Ads SDK's native ads, an ad service that can't be reached here. An
// ad's texts name the block it was loaded for; its icon and media are solid colours. Binding needs a
// view for each of the ad's assets.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/** A view that shows an ad's rating. */
interface Rating {
  fun setRating(rating: Float)
}

class NativeAdOptions private constructor(val shouldLoadImagesAutomatically: Boolean) {
  class Builder {
    private var loadImages = false

    fun setShouldLoadImagesAutomatically(load: Boolean) = apply { loadImages = load }

    fun build() = NativeAdOptions(loadImages)
  }
}

interface NativeAdLoadListener {
  fun onAdLoaded(ad: NativeAd)

  fun onAdFailedToLoad(error: AdRequestError)
}

interface NativeAdEventListener {
  fun onAdClicked()

  fun onImpression(data: ImpressionData?)
}

class NativeAdLoader(context: Context) {
  private val service = Handler(Looper.getMainLooper())

  /**
   * The options are ignored here, so shouldLoadImagesAutomatically changes nothing. The SDK uses
   * it to decide whether images load with the ad.
   */
  fun loadAd(request: AdRequest, options: NativeAdOptions, listener: NativeAdLoadListener) {
    service.post {
      val error = request.error
      if (error != null) listener.onAdFailedToLoad(error) else listener.onAdLoaded(NativeAd(request.adUnitId))
    }
  }

  /** Stops a pending result: nothing is reported after this. */
  fun cancelLoading() = service.removeCallbacksAndMessages(null)
}

class NativeAdView(context: Context) : FrameLayout(context)

class MediaView(context: Context) : FrameLayout(context)

class NativeAdViewBinder private constructor(internal val views: Map<String, View>) {
  class Builder(private val nativeAdView: NativeAdView) {
    private val views = HashMap<String, View>()

    private fun bind(asset: String, view: View?) = apply { if (view != null) views[asset] = view }

    fun setTitleView(view: TextView?) = bind("title", view)
    fun setBodyView(view: TextView?) = bind("body", view)
    fun setCallToActionView(view: TextView?) = bind("callToAction", view)
    fun setPriceView(view: TextView?) = bind("price", view)
    fun setDomainView(view: TextView?) = bind("domain", view)
    fun setSponsoredView(view: TextView?) = bind("sponsored", view)
    fun setWarningView(view: TextView?) = bind("warning", view)
    fun setIconView(view: ImageView?) = bind("icon", view)
    fun setFeedbackView(view: ImageView?) = bind("feedback", view)
    fun setMediaView(view: MediaView?) = bind("media", view)
    fun <T> setRatingView(view: T?) where T : View, T : Rating = bind("rating", view)

    fun build() = NativeAdViewBinder(views)
  }
}

class NativeAd internal constructor(blockId: String) {
  private val texts = mapOf(
    "title" to "Ad of $blockId",
    "body" to "A stand-in ad loaded for block $blockId.",
    "callToAction" to "Open",
    "price" to "Free",
    "domain" to "ads.test",
    "sponsored" to "Ad",
    "warning" to "Stand-in: no real advertiser",
  )
  private val rating = 4.5f
  private var listener: NativeAdEventListener? = null

  fun bindNativeAd(binder: NativeAdViewBinder): AdBindingResult {
    val views = binder.views
    (texts.keys + listOf("icon", "media", "feedback", "rating")).firstOrNull { it !in views }?.let {
      return AdBindingResult.MissingView(it)
    }
    texts.forEach { (asset, text) -> (views.getValue(asset) as TextView).text = text }
    (views.getValue("icon") as ImageView).setImageDrawable(ColorDrawable(Color.rgb(0xF5, 0x9E, 0x0B)))
    views.getValue("media").background = ColorDrawable(Color.rgb(0x10, 0xB9, 0x81))
    (views.getValue("rating") as Rating).setRating(rating)
    return AdBindingResult.Success
  }

  /**
   * The listener is only stored here, so no click or impression is ever reported. The SDK reports
   * them to it.
   */
  fun setNativeAdEventListener(listener: NativeAdEventListener?) {
    this.listener = listener
  }
}
