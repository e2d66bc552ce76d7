/*
 * Shows Yandex native ads inside React Native as a bare FrameLayout: JS props set the block id and
 * card colors, an ad is taken preloaded or requested through a NativeAdLoader, then a card of
 * Android views is built and bound to it. Per-view state lives in a WeakHashMap keyed by the root
 * view and is shared by the prop setters, the load callbacks and the binder. Each async callback
 * compares the map entry, the loader and the block id with what it captured, so a result for a
 * dropped view or an old id is discarded. Outcomes reach JS as onAdLoaded or onAdError direct
 * events aimed at the root view's id.
 */
package by.branolia.app.yandexads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdOptions
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * Every mounted instance is an empty FrameLayout whose children are replaced on each bind and
 * removed on drop.
 */
class RNYandexNativeAdViewManager : SimpleViewManager<FrameLayout>() {
  override fun getName() = "YandexNativeAdView"

  /**
   * Each event name maps to the same JS prop name, so the name passed to sendEvent must be one of
   * these keys to reach a handler.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    mapOf(
      "onAdLoaded" to mapOf("registrationName" to "onAdLoaded"),
      "onAdError" to mapOf("registrationName" to "onAdError")
    )

  /**
   * Mutable per-view record. pending is true from the start of a load until its callback, an
   * exception or a missing activity clears it. Together, ad and pending tell setBlockId whether a
   * repeated id can be ignored.
   */
  private data class NativeState(
    var loader: NativeAdLoader? = null,
    var blockId: String? = null,
    var ad: NativeAd? = null,
    var pending: Boolean = false,
    var surfaceColor: Int = COLOR_SURFACE_LIGHT,
    var outlineColor: Int = COLOR_OUTLINE_LIGHT
  )

  /**
   * Callbacks compare the stored NativeState by identity, so removing or replacing an entry is how
   * a view is marked as dropped for loads still in flight.
   */
  private val states = WeakHashMap<FrameLayout, NativeState>()

  /**
   * The width fills the parent and the height wraps, so the bound card's measured height decides
   * how much room the ad takes.
   */
  override fun createViewInstance(context: ThemedReactContext): FrameLayout {
    return FrameLayout(context).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
    }
  }

  /**
   * Removing the entry first makes states[root] !== s true in any callback still pending, so late
   * results for this view are ignored. A failure from cancelLoading is swallowed.
   */
  override fun onDropViewInstance(view: FrameLayout) {
    super.onDropViewInstance(view)
    states.remove(view)?.let { s ->
      try { s.loader?.cancelLoading() } catch (_: Exception) {}
      s.loader = null
      s.ad = null
      s.pending = false
    }
    view.removeAllViews()
  }

  /**
   * A context that is not a ReactContext sends nothing, and any exception while reaching the
   * emitter is swallowed, so event delivery never throws into the load or bind paths.
   */
  private fun sendEvent(root: FrameLayout, name: String, payload: WritableMap) {
    try {
      (root.context as? ReactContext)
        ?.getJSModule(RCTEventEmitter::class.java)
        ?.receiveEvent(root.id, name, payload)
    } catch (_: Exception) {
      // ignore
    }
  }

  @ReactProp(name = "blockId")
  fun setBlockId(root: FrameLayout, blockId: String?) {
    // A null prop falls back to a fixed id string, so the rest of the method always works with a
    // non-null id.
    val finalBlockId = blockId ?: "R-M-XXXXXXXX-X"
    val s = states.getOrPut(root) { NativeState() }

    Log.d("YandexNative", "📱 setBlockId called: $finalBlockId")

    // A reload is skipped only when the id is unchanged and an ad is shown or a load is in flight.
    // After a failed load (ad null, pending false), the same id loads again.
    if (finalBlockId == s.blockId && (s.ad != null || s.pending)) {
      Log.d("YandexNative", "⏩ Same blockId with active ad/load, keeping")
      return
    }

    // Cancelling and clearing the old loader makes its callbacks fail the s.loader !== loader
    // check. Clearing pending keeps loadAd from skipping the new request.
    try { s.loader?.cancelLoading() } catch (_: Exception) {}
    s.loader = null
    s.ad = null
    s.pending = false
    s.blockId = finalBlockId

    // The old card disappears at once, so the view stays empty until the new ad binds.
    root.removeAllViews()

    // A preloaded ad for this id is bound synchronously with no request; otherwise an asynchronous
    // load starts.
    val preloaded = RNYandexNativeModule.poll(finalBlockId)
    if (preloaded != null) {
      s.ad = preloaded
      bindAdToView(root, preloaded)
    } else {
      loadAd(root, finalBlockId, s)
    }
  }

  /**
   * Colors are read only inside bindAdToView, so a color that arrives after an ad is bound does
   * not restyle the card until the next bind.
   */
  @ReactProp(name = "surfaceColor")
  fun setSurfaceColor(root: FrameLayout, color: String?) {
    val s = states.getOrPut(root) { NativeState() }
    // A null, blank or unparsable string falls back to the default surface color instead of
    // throwing.
    s.surfaceColor = parseColorOr(color, COLOR_SURFACE_LIGHT)
  }

  @ReactProp(name = "outlineColor")
  fun setOutlineColor(root: FrameLayout, color: String?) {
    val s = states.getOrPut(root) { NativeState() }
    s.outlineColor = parseColorOr(color, COLOR_OUTLINE_LIGHT)
  }

  /**
   * The captured blockId and the loader created inside identify this request, so its callbacks can
   * tell whether they are still current before writing into s.
   */
  private fun loadAd(root: FrameLayout, blockId: String, s: NativeState) {
    // Only one request runs per state at a time; a second call before the first callback returns
    // here.
    if (s.pending) {
      Log.d("YandexNative", "⏸️ Load already pending, skipping")
      return
    }
    s.pending = true

    Log.d("YandexNative", "🔄 Starting native ad load for blockId=$blockId")
    YandexAdsInitTracker.doAfterInit {
      try {
        val ctx = root.context
        // The loader is built from an Activity. For a React context this is its current activity,
        // which may be absent.
        val activity = when (ctx) {
          is Activity -> ctx
          is ReactContext -> ctx.currentActivity
          else -> null
        }

        // No error event is sent here. Clearing pending lets a later setBlockId call retry.
        if (activity == null) {
          Log.e("YandexNative", "❌ Activity is null, cannot load native ad")
          s.pending = false
          return@doAfterInit
        }

        // The callback can run long after loadAd returned, so this checks again that the view was
        // not dropped and its blockId did not change in the meantime. Otherwise an ad for an old
        // id would be requested. pending is left alone: it belongs to the newer load or to the
        // dropped view.
        if (states[root] !== s || s.blockId != blockId) {
          return@doAfterInit
        }

        val loader = NativeAdLoader(activity)
        s.loader = loader

        Log.d("YandexNative", "📡 Requesting native ad from YAN...")

        loader.loadAd(
          AdRequest.Builder(blockId).build(),
          NativeAdOptions.Builder()
            .setShouldLoadImagesAutomatically(true)
            .build(),
          object : NativeAdLoadListener {
            override fun onAdLoaded(nativeAd: NativeAd) {
              s.pending = false
              Log.i("YandexNative", "✅ Native ad loaded successfully!")

              // Three conditions must all hold: the same state object (view not dropped), this
              // loader (no newer load) and this block id. Otherwise the ad is ignored and JS hears
              // nothing.
              if (states[root] !== s || s.loader !== loader || s.blockId != blockId) {
                Log.w("YandexNative", "⚠️ Loader mismatch, discarding ad")
                return
              }
              s.ad = nativeAd
              bindAdToView(root, nativeAd)
            }

            override fun onAdFailedToLoad(adError: AdRequestError) {
              s.pending = false
              Log.e("YandexNative", "❌ Native ad failed: code=${adError.code}, desc=${adError.description}")

              // These are the same checks as on success, so only the current request sends
              // onAdError, carrying the SDK's code and description.
              if (states[root] !== s || s.loader !== loader || s.blockId != blockId) {
                return
              }
              reportError(root, blockId, adError.code, adError.description)
            }
          }
        )

      } catch (e: Exception) {
        // Setup failures, such as an exception from the loader constructor, are reported with code
        // -1 and the exception message.
        s.pending = false
        Log.e("YandexNative", "❌ Exception in loadAd", e)
        reportError(root, blockId, -1, e.message ?: "error")
      }
    }
  }

  /**
   * The onAdError payload has three keys (code, blockId, error); a null blockId or description is
   * put as null.
   */
  private fun reportError(root: FrameLayout, blockId: String?, code: Int, desc: String?) {
    val p = Arguments.createMap()
    p.putInt("code", code)
    p.putString("blockId", blockId)
    p.putString("error", desc)
    sendEvent(root, "onAdError", p)
  }

  /**
   * The card is rebuilt from scratch on every call and then bound. The NativeAdView is attached to
   * root only after bindNativeAd succeeds, so a failed bind leaves root empty and sends onAdError
   * instead of onAdLoaded.
   */
  private fun bindAdToView(root: FrameLayout, nativeAd: NativeAd) {
    try {
      Log.d("YandexNative", "🎨 Binding native ad to view...")

      root.removeAllViews()
      val ctx = root.context
      // density turns dp constants into pixels through dp(); at density 2.75 the 12 dp padding
      // becomes 33 px.
      val density = ctx.resources.displayMetrics.density

      // Цвета приходят из пропсов JS; иначе — светлые цвета по умолчанию.
      val s = states[root]
      val surfaceColor = s?.surfaceColor ?: COLOR_SURFACE_LIGHT
      val outlineColor = s?.outlineColor ?: COLOR_OUTLINE_LIGHT
      // onSurface is chosen by the surface's luminance, and the secondary text uses the same color
      // at 70% of its alpha.
      val onSurface = pickOnSurfaceFor(surfaceColor)
      val onSurfaceVariant = onSurface.withAlpha(0.7f)

      // Карточка
      val cardBg = GradientDrawable().apply {
        setColor(surfaceColor)
        cornerRadius = dp(density, CARD_RADIUS_DP).toFloat()
        setStroke(dp(density, CARD_STROKE_DP), outlineColor)
      }

      val nativeAdView = NativeAdView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
      }

      // The card background, stroke and padding sit on this inner container; the NativeAdView only
      // wraps it.
      val container = LinearLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orientation = LinearLayout.VERTICAL
        background = cardBg
        clipToPadding = false
        setPadding(
          dp(density, CARD_PADDING_DP),
          dp(density, CARD_PADDING_DP),
          dp(density, CARD_PADDING_DP),
          dp(density, CARD_PADDING_DP)
        )
      }

      // Header: Sponsored + Feedback icon
      val header = LinearLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }

      val sponsored = TextView(ctx).apply {
        // Each asset view gets a generated id before it is registered in the binder below.
        id = View.generateViewId()
        textSize = 11f
        setTextColor(onSurfaceVariant)
        // Width 0 with weight 1 gives the label all the header space left after the fixed 24 dp
        // feedback icon.
        layoutParams = LinearLayout.LayoutParams(
          0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f
        )
      }
      header.addView(sponsored)

      val feedback = ImageView(ctx).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(dp(density, 24), dp(density, 24))
        scaleType = ImageView.ScaleType.CENTER
        // Встроенная системная «i»-иконка
        setImageResource(android.R.drawable.ic_menu_info_details)
        setColorFilter(onSurfaceVariant)
      }
      header.addView(feedback)

      container.addView(header)

      // Media
      val mediaContainer = FrameLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          dp(density, MEDIA_HEIGHT_DP)
        ).apply {
          topMargin = dp(density, 8)
          bottomMargin = dp(density, 8)
        }
      }

      val media = MediaView(ctx).apply {
        id = View.generateViewId()
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
      }

      val mediaBg = GradientDrawable().apply {
        // The tint is onSurface at 6% of its alpha: for an opaque color, 255 × 0.06 = 15.3, which
        // rounds to alpha 15.
        setColor(onSurface.withAlpha(0.06f))
        cornerRadius = dp(density, MEDIA_RADIUS_DP).toFloat()
      }
      mediaContainer.background = mediaBg
      mediaContainer.clipChildren = true

      mediaContainer.addView(media)
      container.addView(mediaContainer)

      // Title
      val title = TextView(ctx).apply {
        id = View.generateViewId()
        textSize = 16f
        setTextColor(onSurface)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        maxLines = 2
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(density, 4) }
      }
      container.addView(title)

      // Body
      val body = TextView(ctx).apply {
        id = View.generateViewId()
        textSize = 14f
        setTextColor(onSurfaceVariant)
        maxLines = 3
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(density, 6) }
      }
      container.addView(body)

      // Domain + Price row
      val domainPriceRow = LinearLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(density, 8) }
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }

      val domain = TextView(ctx).apply {
        id = View.generateViewId()
        textSize = 12f
        setTextColor(onSurfaceVariant)
        layoutParams = LinearLayout.LayoutParams(
          0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f
        )
      }
      domainPriceRow.addView(domain)

      val price = TextView(ctx).apply {
        id = View.generateViewId()
        textSize = 14f
        setTextColor(onSurface)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
      }
      domainPriceRow.addView(price)

      container.addView(domainPriceRow)

      // Rating
      val rating = YandexRatingView(ctx).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(density, 8) }
      }
      container.addView(rating)

      // CTA row: Icon + Button
      val ctaRow = LinearLayout(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }

      val icon = ImageView(ctx).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(dp(density, 40), dp(density, 40)).apply {
          marginEnd = dp(density, 12)
        }
        scaleType = ImageView.ScaleType.FIT_CENTER
      }
      ctaRow.addView(icon)

      val ctaBg = GradientDrawable().apply {
        setColor(ACCENT_COLOR)
        cornerRadius = dp(density, BUTTON_RADIUS_DP).toFloat()
      }

      // Width 0 with weight 1 makes the button fill the row after the 40 dp icon and its 12 dp end
      // margin.
      val cta = Button(ctx).apply {
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(
          0,
          dp(density, 44),
          1f
        )
        textSize = 14f
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = ctaBg
      }
      ctaRow.addView(cta)

      container.addView(ctaRow)

      // Warning
      val warning = TextView(ctx).apply {
        id = View.generateViewId()
        textSize = 10f
        setTextColor(onSurfaceVariant)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(density, 6) }
      }
      container.addView(warning)

      nativeAdView.addView(container)
      nativeAdView.id = View.generateViewId()

      // Each view built above is registered under its asset slot; bindNativeAd uses this mapping.
      val binder = NativeAdViewBinder.Builder(nativeAdView)
        .setTitleView(title)
        .setBodyView(body)
        .setCallToActionView(cta)
        .setIconView(icon)
        .setMediaView(media)
        .setPriceView(price)
        .setDomainView(domain)
        .setSponsoredView(sponsored)
        .setWarningView(warning)
        .setFeedbackView(feedback)
        .setRatingView(rating)
        .build()

      // Any result other than Success is reported with its class name and returns before the view
      // is attached, the listener is set or onAdLoaded is sent.
      when (val bindResult = nativeAd.bindNativeAd(binder)) {
        is AdBindingResult.Success -> {
          Log.i("YandexNative", "✅ Ad successfully bound to view!")
        }
        else -> {
          Log.e("YandexNative", "❌ Failed to bind ad: ${bindResult.javaClass.simpleName}")
          reportError(root, states[root]?.blockId ?: "", -1, "bind failed: ${bindResult.javaClass.simpleName}")
          return
        }
      }

      // Impressions and clicks are only logged; neither is forwarded to JS.
      nativeAd.setNativeAdEventListener(object : NativeAdEventListener {
        override fun onImpression(data: ImpressionData?) {
          Log.d("YandexNative", "👁️ Native ad impression")
        }
        override fun onAdClicked() {
          Log.d("YandexNative", "👆 Native ad clicked")
        }
      })

      root.addView(nativeAdView)
      Log.i("YandexNative", "🎉 Native ad displayed successfully!")

      val p = Arguments.createMap()
      // The id is read from the current state and falls back to an empty string if the entry is
      // gone.
      p.putString("blockId", states[root]?.blockId ?: "")
      sendEvent(root, "onAdLoaded", p)

    } catch (e: Exception) {
      // Any exception while building or binding becomes onAdError with code -1, and root may
      // already have been emptied by removeAllViews.
      Log.e("YandexNative", "bindAdToView error", e)
      reportError(root, states[root]?.blockId ?: "", -1, e.message ?: "bind error")
    }
  }

  /**
   * Rounds to the nearest pixel: 24 dp at density 2.75 is 66.0, giving 66, and a 1 dp stroke at
   * density 1.5 is 1.5, giving 2.
   */
  private fun dp(density: Float, value: Int): Int = (value * density).roundToInt()

  private companion object {
    const val CARD_PADDING_DP = 12
    const val CARD_RADIUS_DP = 16
    const val CARD_STROKE_DP = 1
    const val MEDIA_HEIGHT_DP = 180
    const val MEDIA_RADIUS_DP = 12
    const val BUTTON_RADIUS_DP = 22

    val COLOR_SURFACE_LIGHT = Color.parseColor("#FFFBFE")
    val COLOR_OUTLINE_LIGHT = Color.parseColor("#CAC4D0")
    val ACCENT_COLOR = Color.parseColor("#4F46E5")

    /**
     * Парсит hex-цвет через Color.parseColor. При пустом значении или любой ошибке возвращает fallback.
     */
    fun parseColorOr(hex: String?, fallback: Int): Int {
      return try {
        // Color.parseColor throws on a format it does not accept, and the catch maps that to the
        // fallback.
        if (hex.isNullOrBlank()) fallback else Color.parseColor(hex)
      } catch (e: Exception) {
        fallback
      }
    }

    /**
     * Выбирает контрастный цвет для текста на данной surface-подложке:
     * — если подложка светлая → тёмный текст;
     * — если тёмная → светлый текст.
     * Использует perceived luminance (BT.601 коэффициенты).
     */
    fun pickOnSurfaceFor(surfaceColor: Int): Int {
      // Worked values: for r = g = b = 255, luma is 1.0 and 1 − luma = 0 is below 0.5, so the
      // second color is returned. For r = g = b = 0, luma is 0 and the first is returned. A gray
      // of 128 gives luma ≈ 0.502, so 1 − luma ≈ 0.498 and the second is chosen; the first wins
      // only when luma ≤ 0.5.
      val r = Color.red(surfaceColor)
      val g = Color.green(surfaceColor)
      val b = Color.blue(surfaceColor)
      val luma = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
      return Color.parseColor(if (1 - luma >= 0.5) "#E8EAEF" else "#1C1B1F")
    }

    // Scales the existing alpha instead of replacing it and clamps it to 0..255; for an opaque
    // color, 255 × 0.7 is about 178.5, which rounds to 179. RGB channels are kept unchanged.
    fun Int.withAlpha(factor: Float): Int {
      val a = (Color.alpha(this) * factor).roundToInt().coerceIn(0, 255)
      return Color.argb(a, Color.red(this), Color.green(this), Color.blue(this))
    }
  }
}
