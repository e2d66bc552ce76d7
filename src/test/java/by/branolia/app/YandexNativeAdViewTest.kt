/*
 * Tests the native-ad card view. It loads an ad for its blockId, or takes one that loadAd
 * preloaded into RNYandexNativeModule.adCache, and binds it into a card coloured by the
 * surfaceColor and outlineColor props. A refused load sends onAdError and leaves the view empty.
 * Answers for a replaced block id or for a dropped view are ignored.
 */
package by.branolia.app

import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.TextView
import by.branolia.app.yandexads.RNYandexNativeModule
import by.branolia.app.yandexads.YandexRatingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YandexNativeAdViewTest {
  private val js = JsSide()

  private fun card(tag: Int, props: Map<String, String>) = js.view("YandexNativeAdView", tag, props)

  /**
   * The SDK's title names the block, so the first text that starts with "Ad of" is the bound
   * title.
   */
  private fun title(root: FrameLayout) = views(root).filterIsInstance<TextView>().first { it.text.startsWith("Ad of") }

  @Test
  fun loadsAndShowsTheAdInItsCard() {
    val root = card(1, mapOf("blockId" to "R-M-200-1"))
    js.run()

    assertEquals(listOf("onAdLoaded {blockId=R-M-200-1}"), js.events(1))
    assertEquals("Ad of R-M-200-1", title(root).text)
    // 4.5 is the rating the SDK gives the ad, shown by the card's YandexRatingView.
    assertEquals(4.5f, views(root).filterIsInstance<YandexRatingView>().single().rating)
  }

  @Test
  fun showsThePreloadedAdWithoutLoadingAnother() {
    js.call("RNYandexNativeModule", "loadAd", "R-M-200-2")
    js.run()

    // The card is made after the preload has finished. Its onAdLoaded arrives without a run, so
    // the cached ad is used at once and removed from the cache.
    val root = card(2, mapOf("blockId" to "R-M-200-2"))
    assertEquals(listOf("onAdLoaded {blockId=R-M-200-2}"), js.events(2))
    assertEquals(1, root.childCount)
    assertTrue("R-M-200-2" !in RNYandexNativeModule.adCache)
  }

  @Test
  fun failedLoadSendsAnErrorAndShowsNoCard() {
    val root = card(3, mapOf("blockId" to "R-M-XXXXXXXX-X"))
    js.run()

    val error = "onAdError {code=2, blockId=R-M-XXXXXXXX-X, error=Invalid block id: R-M-XXXXXXXX-X}"
    assertEquals(listOf(error), js.events(3))
    assertEquals(0, root.childCount)
  }

  @Test
  fun coloursComeFromThePropsWithTextReadableOnTheSurface() {
    val dark = card(4, mapOf("surfaceColor" to "#202020", "outlineColor" to "#FF0000", "blockId" to "R-M-200-4"))
    val light = card(5, mapOf("surfaceColor" to "#F0F0F0", "blockId" to "R-M-200-5"))
    // A colour that cannot be parsed falls back to the default surface, 0xFFFFFBFE, whose text is
    // the dark colour.
    val bad = card(6, mapOf("surfaceColor" to "not a colour", "blockId" to "R-M-200-6"))
    js.run()

    // Text colour follows the surface: #202020 gets the light text, while #F0F0F0 and the fallback
    // get the dark text.
    assertEquals(0xFFE8EAEF.toInt(), title(dark).currentTextColor)
    assertEquals(0xFF1C1B1F.toInt(), title(light).currentTextColor)
    assertEquals(0xFF1C1B1F.toInt(), title(bad).currentTextColor)
    // In depth-first order, index 2 is the first child of the root's first child, and its
    // background is read as the card's.
    val background = { root: FrameLayout -> shadowOf(views(root)[2].background as GradientDrawable) }
    assertEquals(0xFF202020.toInt(), background(dark).lastSetColor)
    assertEquals(0xFFFF0000.toInt(), background(dark).strokeColor)
    assertEquals(0xFFFFFBFE.toInt(), background(bad).lastSetColor)
  }

  @Test
  fun resultsOfAnOldBlockOrADroppedViewAreDropped() {
    val changed = card(7, mapOf("blockId" to "R-M-200-7"))
    // The block id changes before the first load answers, so only the ad for R-M-200-8 may show.
    js.manager("YandexNativeAdView").updateProperties(changed, mapOf("blockId" to "R-M-200-8"))
    val dropped = card(8, mapOf("blockId" to "R-M-200-9"))
    // This card is dropped before its load answers, so it gets no event and no children.
    js.drop("YandexNativeAdView", dropped)
    js.run()

    assertEquals(listOf("onAdLoaded {blockId=R-M-200-8}"), js.events(7))
    assertEquals("Ad of R-M-200-8", title(changed).text)
    assertEquals(emptyList<String>(), js.events(8))
    assertEquals(0, dropped.childCount)
  }
}
