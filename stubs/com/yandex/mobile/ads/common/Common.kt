// Stand-in for the Yandex Mobile Ads SDK, an ad service that can't be reached here: start-up,
// requests and errors. Like the service, it answers on the main looper, never inline. A block id of
// the form R-M-<digits>-<digits> loads; any other is refused with INVALID_REQUEST.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

private const val INVALID_REQUEST = 2
private val BLOCK_ID = Regex("R-M-\\d+-\\d+")

fun interface InitializationListener {
  fun onInitializationCompleted()
}

object MobileAds {
  @JvmStatic
  fun initialize(context: Context, listener: InitializationListener) {
    // Only the completion is posted here; the SDK's own start-up work is skipped.
    Handler(Looper.getMainLooper()).post { listener.onInitializationCompleted() }
  }
}

class AdRequest private constructor(val adUnitId: String) {
  /** Null when the block id can load. */
  internal val error: AdRequestError?
    get() = if (BLOCK_ID.matches(adUnitId)) null else AdRequestError(INVALID_REQUEST, "Invalid block id: $adUnitId")

  class Builder(private val adUnitId: String) {
    fun build() = AdRequest(adUnitId)
  }
}

class AdRequestError(val code: Int, val description: String)

interface ImpressionData

sealed class AdBindingResult {
  object Success : AdBindingResult()

  /** The ad has an asset that no view was bound for. */
  class MissingView(val asset: String) : AdBindingResult()
}
