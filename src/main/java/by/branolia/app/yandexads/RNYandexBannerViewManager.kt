/*
 * Hosts a Yandex Ads banner inside a React Native FrameLayout and reports load results to
 * JavaScript as direct events. Each root view gets a BannerState in a weak map. The blockId and
 * refreshKey props both lead to loadBanner, which waits on YandexAdsInitTracker and builds a new
 * BannerAdView. requestBannerWhenReady then waits until the root has a width, and doLoadBanner
 * sizes and requests the ad. Failures post a delayed retry on the root. cleanupState removes
 * listeners, pending retries and the banner on drop or reload, and deferred callbacks check the
 * map entry, block id and banner identity before acting.
 */
package by.branolia.app.yandexads

import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * ViewManager баннера Yandex Ads для React Native.
 * refreshKey позволяет принудительно перезагрузить баннер.
 */
class RNYandexBannerViewManager :
  SimpleViewManager<FrameLayout>() {

  private companion object {
    const val DEFAULT_BLOCK_ID = "R-M-XXXXXXXX-1"
    
    /**
     * Failures retry at most five times after the first attempt, 15 s apart, which is about 75 s
     * of delays in all; a successful load resets the count.
     */
    const val MAX_RETRY_COUNT = 5
    const val RETRY_DELAY_MS = 15_000L
  }

  /**
   * Mutable per-view record shared by all callbacks. Comparing it by identity with the map entry
   * tells deferred work whether it still belongs to the current view. loaded is set only by
   * onAdLoaded, and refreshKey keeps the last key received from JavaScript.
   */
  data class BannerState(
    var blockId: String? = null,
    var banner: BannerAdView? = null,
    var pending: Boolean = false,
    var retryCount: Int = 0,
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null,
    var retryRunnable: Runnable? = null,
    var loaded: Boolean = false,
    var refreshKey: String? = null,
  )

  /**
   * WeakHashMap holds its keys weakly, so an entry does not keep a view alive; onDropViewInstance
   * also removes entries explicitly.
   */
  private val states = WeakHashMap<FrameLayout, BannerState>()

  override fun getName(): String = "YandexBannerAdView"

  /**
   * Each native event name maps to the JS prop that sendEvent dispatches through RCTEventEmitter.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return mapOf(
      "onAdLoaded" to mapOf("registrationName" to "onAdLoaded"),
      "onAdError" to mapOf("registrationName" to "onAdError"),
      "onAdSizeChanged" to mapOf("registrationName" to "onAdSizeChanged"),
    )
  }

  override fun createViewInstance(context: ThemedReactContext): FrameLayout {
    val root = FrameLayout(context)
    root.layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    )
    root.setBackgroundColor(Color.TRANSPARENT)
    return root
  }

  override fun onDropViewInstance(view: FrameLayout) {
    super.onDropViewInstance(view)
    // Removing the state first makes every later states[root] identity check fail; cleanupState
    // then tears down what is still attached.
    val state = states.remove(view)
    if (state != null) {
      cleanupState(view, state)
    }
    view.removeAllViews()
  }

  /**
   * Leaves blockId, retryCount and refreshKey for the caller to manage. Exceptions from destroy
   * are swallowed so the rest of the reset still runs.
   */
  private fun cleanupState(root: FrameLayout, state: BannerState) {
    state.layoutListener?.let { listener ->
      root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
    state.layoutListener = null
    state.retryRunnable?.let { root.removeCallbacks(it) }
    state.retryRunnable = null
    
    try {
      state.banner?.destroy()
    } catch (_: Exception) {}
    state.banner = null
    state.pending = false
    state.loaded = false
  }

  /**
   * Does nothing when the context is not a ReactContext or when the emitter call throws.
   */
  private fun sendEvent(view: FrameLayout, eventName: String, event: WritableMap?) {
    try {
      val reactContext = view.context as? ReactContext ?: return
      reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, eventName, event)
    } catch (_: Exception) {}
  }

  @ReactProp(name = "blockId")
  fun setBlockId(root: FrameLayout, blockId: String?) {
    // A null prop falls back to DEFAULT_BLOCK_ID.
    val targetBlockId = blockId ?: DEFAULT_BLOCK_ID
    val state = states.getOrPut(root) { BannerState() }

    // Если уже загружен или загружается с тем же blockId - пропускаем
    if (targetBlockId == state.blockId && (state.loaded || state.pending)) {
      return
    }

    // Иначе - очищаем и перезагружаем
    cleanupState(root, state)
    // The id is stored after cleanup, so the deferred check in loadBanner compares against the new
    // id.
    state.blockId = targetBlockId
    state.retryCount = 0
    
    loadBanner(root, targetBlockId)
  }

  /**
   * refreshKey - строка от JS для принудительной перезагрузки баннера.
   * При смене refreshKey баннер полностью уничтожается и загружается заново.
   */
  @ReactProp(name = "refreshKey")
  fun setRefreshKey(root: FrameLayout, refreshKey: String?) {
    val state = states.getOrPut(root) { BannerState() }
    
    // Если refreshKey не изменился - ничего не делаем
    if (refreshKey == state.refreshKey) return
    
    val previousKey = state.refreshKey
    state.refreshKey = refreshKey
    
    // Если это первоначальная установка refreshKey - не перезагружаем
    if (previousKey == null) return
    
    // Если blockId ещё не задан - ждём
    val blockId = state.blockId ?: return
    
    Log.d("YandexBanner", "🔁 refreshKey changed ($previousKey → $refreshKey), reloading banner")
    
    // Полностью уничтожаем баннер и загружаем заново
    cleanupState(root, state)
    // A refresh counts as a fresh request, so after three failed retries it again allows five.
    state.retryCount = 0
    
    loadBanner(root, blockId)
  }

  private fun loadBanner(root: FrameLayout, blockId: String) {
    val state = states.getOrPut(root) { BannerState() }
    // Blocks a second concurrent load for the same view. pending is cleared once the banner is
    // attached or an error occurs, so it covers the wait on doAfterInit rather than the ad request
    // itself.
    if (state.pending) return
    state.pending = true

    Log.d("YandexBanner", "📱 Loading banner: blockId=$blockId")

    // The state captured here is compared by identity inside the callback, since the view may have
    // been dropped or given a new blockId meanwhile.
    YandexAdsInitTracker.doAfterInit {
      try {
        // После init callback: если компонент / blockId уже сменились, abort.
        if (states[root] !== state || state.blockId != blockId) {
          state.pending = false
          return@doAfterInit
        }

        // Destroys a banner left from an earlier attempt, such as a retry, before it is removed
        // from the hierarchy.
        try { state.banner?.destroy() } catch (_: Exception) {}
        state.banner = null

        root.removeAllViews()

        // The BannerAdView needs an Activity, taken from the context directly or from the
        // ReactContext's current activity.
        val activity: Activity? =
          (root.context as? Activity) ?: (root.context as? ReactContext)?.currentActivity
        if (activity == null) {
          Log.e("YandexBanner", "❌ Activity is null, scheduling retry")
          state.pending = false
          scheduleRetry(root, blockId, state)
          return@doAfterInit
        }

        val banner = BannerAdView(activity)
        state.banner = banner

        root.addView(banner, FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
        ))

        state.pending = false

        requestBannerWhenReady(root, banner, blockId, activity, state)
      } catch (e: Exception) {
        state.pending = false
        Log.e("YandexBanner", "Banner error", e)
        // -1 marks an exception thrown here rather than an error code reported by the ad SDK.
        reportError(root, blockId, -1, e.message ?: "error")
        scheduleRetry(root, blockId, state)
      }
    }
  }

  private fun requestBannerWhenReady(
    root: FrameLayout,
    banner: BannerAdView,
    blockId: String,
    activity: Activity,
    state: BannerState,
  ) {
    // Drops a listener left by an earlier attempt so that only one waits for layout.
    state.layoutListener?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }

    if (root.width > 0) {
      // Ширина уже известна — загружаем сразу.
      doLoadBanner(root, banner, blockId, activity)
    } else {
      val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          // Layout passes can fire before the root has a width, so the listener stays attached
          // until the root gets one.
          if (root.width <= 0) return
          root.viewTreeObserver.removeOnGlobalLayoutListener(this)
          if (state.layoutListener === this) state.layoutListener = null

          // После layout: если blockId компонента уже сменился, abort.
          if (states[root]?.banner !== banner) return
          if (states[root]?.blockId != blockId) return

          doLoadBanner(root, banner, blockId, activity)
        }
      }
      state.layoutListener = listener
      root.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
  }

  private fun doLoadBanner(root: FrameLayout, banner: BannerAdView, blockId: String, activity: Activity) {
    val state = states[root] ?: return
    // Callers can run after a reload, so the request goes ahead only for the state's current id
    // and banner.
    if (state.blockId != blockId || state.banner !== banner) return

    val dm = activity.resources.displayMetrics
    // Falls back to the screen width. For example, 1080 px at density 2.75 gives 392.7, which
    // rounds to 393 dp.
    val widthPx = if (root.width > 0) root.width else dm.widthPixels
    val widthDp = (widthPx / dm.density).roundToInt()

    if (widthDp <= 0) {
      Log.e("YandexBanner", "❌ Invalid width: $widthDp dp, retry scheduled")
      scheduleRetry(root, blockId, state)
      return
    }

    // The SDK picks the height for the given width, and the resulting size is reported in the
    // events.
    val size = BannerAdSize.stickySize(activity, widthDp)
    Log.d("YandexBanner", "📏 Adaptive size: ${size.width}x${size.height} dp (w=$widthDp)")
    banner.setAdSize(size)

    banner.setBannerAdEventListener(object : BannerAdEventListener {
      override fun onAdLoaded() {
        // Results for a banner or id that has since been replaced are ignored.
        val current = states[root] ?: return
        if (current.banner !== banner) return
        if (current.blockId != blockId) return

        // Успешная загрузка — сбрасываем счётчик ретраев
        current.loaded = true
        current.retryCount = 0

        Log.i("YandexBanner", "✅ Banner loaded: blockId=$blockId")

        // Uses the height the loaded banner reports, falling back to the requested size when that
        // is missing or 0.
        val actualHeight = banner.adSize?.height ?: 0
        val finalHeight = if (actualHeight > 0) actualHeight else size.height
        val map = Arguments.createMap().apply {
          putString("blockId", blockId)
          putInt("width", size.width)
          putInt("height", finalHeight)
        }
        sendEvent(root, "onAdLoaded", map)

        val sizeMap = Arguments.createMap().apply {
          putInt("width", size.width)
          putInt("height", finalHeight)
        }
        sendEvent(root, "onAdSizeChanged", sizeMap)
      }

      override fun onAdFailedToLoad(adRequestError: AdRequestError) {
        val current = states[root] ?: return
        if (current.banner !== banner) return
        if (current.blockId != blockId) return
        Log.e("YandexBanner", "❌ Banner failed: code=${adRequestError.code}, desc=${adRequestError.description}")
        reportError(root, blockId, adRequestError.code, adRequestError.description)
        // Retries go through the current state, so a reload's fresh counter applies.
        scheduleRetry(root, blockId, current)
      }

      override fun onAdClicked() { Log.d("YandexBanner", "👆 Banner clicked") }
      override fun onImpression(impressionData: ImpressionData?) { Log.d("YandexBanner", "👁️ Banner impression") }
    })

    Log.d("YandexBanner", "🔄 Requesting ad for blockId=$blockId")
    banner.loadAd(AdRequest.Builder(blockId).build())
  }

  private fun reportError(root: FrameLayout, blockId: String, code: Int, message: String?) {
    val map = Arguments.createMap().apply {
      putInt("code", code)
      putString("blockId", blockId)
      putString("error", message)
    }
    sendEvent(root, "onAdError", map)
  }

  private fun scheduleRetry(root: FrameLayout, blockId: String, state: BannerState) {
    // The limit is checked before the increment, so retryCount reaches 1 to 5 across retries and a
    // sixth failure only logs.
    if (state.retryCount >= MAX_RETRY_COUNT) {
      Log.w("YandexBanner", "⚠️ Max retries reached for $blockId")
      return
    }
    if (states[root] !== state) return
    if (state.blockId != blockId) return

    state.retryCount++
    state.retryRunnable?.let { root.removeCallbacks(it) }

    // Checks the state again when it fires and skips if the banner has loaded, the view was
    // dropped or the id changed; otherwise loadBanner builds a new BannerAdView.
    val runnable = Runnable {
      if (states[root] === state && state.blockId == blockId && !state.loaded) {
        Log.d("YandexBanner", "🔁 Retrying banner load (attempt ${state.retryCount})")
        loadBanner(root, blockId)
      }
    }
    state.retryRunnable = runnable

    // Posted on the root view, so cleanupState can cancel it with removeCallbacks.
    root.postDelayed(runnable, RETRY_DELAY_MS)
  }
}
