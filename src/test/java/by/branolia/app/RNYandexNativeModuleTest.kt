/*
 * Tests RNYandexNativeModule through JsSide. getSdkVersion resolves a map with two version keys.
 * loadAd resolves true once the SDK's posted answer arrives, and it caches the ad under its block
 * id, replacing that ad on a reload. A refused block id rejects with FAIL plus the SDK's code and
 * text, and a missing current activity rejects with NO_ACT.
 */
package by.branolia.app

import by.branolia.app.yandexads.RNYandexNativeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RNYandexNativeModuleTest {
  private val js = JsSide()

  /**
   * The looper runs straight after the call, because the load only answers there.
   */
  private fun load(blockId: String) = js.call("RNYandexNativeModule", "loadAd", blockId).also { js.run() }

  @Test
  fun getSdkVersionResolvesBothVersions() {
    val versions = js.call("RNYandexNativeModule", "getSdkVersion").value as Map<*, *>
    assertEquals(setOf("sdkVersion", "appMetricaVersion"), versions.keys)
  }

  @Test
  fun loadAdKeepsTheNewestAdOfTheBlock() {
    assertEquals("resolved true", load("R-M-100-1").toString())
    val first = RNYandexNativeModule.adCache["R-M-100-1"]
    assertNotNull(first)

    load("R-M-100-1")
    assertNotSame(first, RNYandexNativeModule.adCache["R-M-100-1"])
  }

  @Test
  fun loadAdRejectsFailedLoadsAndMissingActivity() {
    assertEquals("rejected FAIL: Code 2: Invalid block id: R-M-XXXXXXXX-X", load("R-M-XXXXXXXX-X").toString())

    js.context.onHostResume(null)
    assertEquals("NO_ACT", load("R-M-100-2").code)
  }
}
