/*
 * Tests the banner view manager. It loads a sticky banner as wide as the view in dp and reports
 * onAdLoaded and onAdSizeChanged. A failed load sends onAdError and is retried five times, 15 s
 * apart. Only a changed refreshKey reloads, and a dropped view sends nothing more and keeps no
 * children.
 */
package by.branolia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// At xhdpi a pixel is half a dp, so the width that the banner is sized to must be in dp.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
class YandexBannerAdViewTest {
  private val js = JsSide()

  private fun banner(tag: Int, props: Map<String, String?>) = js.view("YandexBannerAdView", tag, props)

  /**
   * At 400 dp wide the sticky height is max(50, 400 * 50 / 320), which integer division turns from
   * 62.5 into 62.
   */
  private val loaded = listOf(
    "onAdLoaded {blockId=R-M-300-1, width=400, height=62}",
    "onAdSizeChanged {width=400, height=62}",
  )

  @Test
  fun loadsABannerSizedToTheViewWidth() {
    banner(1, mapOf("blockId" to "R-M-300-1"))
    js.run()
    assertEquals(loaded, js.events(1))
  }

  @Test
  fun failedLoadIsRetriedFiveTimesFifteenSecondsApart() {
    // With a null block id the view requests R-M-XXXXXXXX-1, which the SDK refuses.
    banner(2, mapOf("blockId" to null))
    js.run()
    assertEquals(listOf("onAdError {code=2, blockId=R-M-XXXXXXXX-1, error=Invalid block id: R-M-XXXXXXXX-1}"), js.events(2))

    // Retries wait 15 s, so 14 s after the first error no second attempt has been made.
    js.run(14)
    assertEquals(1, js.events(2).size)
    // 105 more seconds cover all five retries, and the sixth error is the last one.
    repeat(7) { js.run(15) }
    assertEquals(6, js.events(2).size)
  }

  @Test
  fun onlyAChangedRefreshKeyReloads() {
    val root = banner(3, mapOf("blockId" to "R-M-300-1", "refreshKey" to "a"))
    js.run()
    val first = root.getChildAt(0)

    // The same refreshKey and block id set again cause no reload.
    js.manager("YandexBannerAdView").updateProperties(root, mapOf("refreshKey" to "a", "blockId" to "R-M-300-1"))
    js.run()
    assertEquals(loaded, js.events(3))

    js.manager("YandexBannerAdView").updateProperties(root, mapOf("refreshKey" to "b"))
    js.run()
    assertEquals(loaded + loaded, js.events(3))
    // A reload replaces the banner child rather than reusing it.
    assertNotSame(first, root.getChildAt(0))
  }

  @Test
  fun droppedViewTearsDown() {
    // Banner 4 has failed once and is waiting to retry, while banner 5's answer is still posted.
    // Dropping both must cancel the retry and the pending answer.
    val failing = banner(4, mapOf("blockId" to "R-M-XXXXXXXX-1"))
    js.run()
    val loading = banner(5, mapOf("blockId" to "R-M-300-1"))
    js.drop("YandexBannerAdView", failing)
    js.drop("YandexBannerAdView", loading)
    repeat(7) { js.run(15) }

    assertEquals(1, js.events(4).size)
    assertEquals(emptyList<String>(), js.events(5))
    assertEquals(0, failing.childCount + loading.childCount)
  }
}
