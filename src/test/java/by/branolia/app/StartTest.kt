/*
 * Checks start-up as the manifest runs it. The ads SDK's completion arrives only when the main
 * looper runs, and actions queued with doAfterInit run then, including one queued from another
 * thread just as the completion lands. It then checks the JS names of the modules and views that
 * AppPackage provides.
 */
package by.branolia.app

import android.os.Looper
import by.branolia.app.yandexads.YandexAdsInitTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// instrumentedPackages gives this class a sandbox of its own, so YandexAdsInitTracker, which lives
// as long as its sandbox, is seen as start-up leaves it.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["by.branolia.app"])
class StartTest {
  @Test
  fun startsTheAppPackageAndTheAdsSdk() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    var ranAfterReady: Boolean? = null
    // The completion is still posted and unrun, so the queued action has to wait.
    YandexAdsInitTracker.doAfterInit { ranAfterReady = YandexAdsInitTracker.isInitialized }
    assertFalse(YandexAdsInitTracker.isInitialized)
    assertEquals(null, ranAfterReady)

    // loadAd queues from the bridge thread. One caught between the check and the queue while start-up
    // finishes on the main thread must still run.
    val queue = YandexAdsInitTracker::class.java.getDeclaredField("pendingOps")
      .apply { isAccessible = true }.get(YandexAdsInitTracker)
    var ranFromBridge = false
    val bridge = Thread { YandexAdsInitTracker.doAfterInit { ranFromBridge = true } }
    // Holding the queue's lock keeps the other thread blocked inside doAfterInit while idle() runs
    // the SDK's completion on the main thread.
    synchronized(queue) {
      bridge.start()
      // BLOCKED means the thread is waiting for the monitor held here, so it has passed the
      // readiness check but has not yet queued its action.
      while (bridge.state != Thread.State.BLOCKED) Thread.yield()
      shadowOf(Looper.getMainLooper()).idle()
    }
    bridge.join()
    // A second idle runs anything posted after the other thread got the lock.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(true, ranAfterReady)
    assertTrue(ranFromBridge)

    val js = JsSide()
    assertEquals(setOf("AppUpdateStorage", "RNYandexNativeModule"), js.modules.keys)
    assertEquals(setOf("YandexBannerAdView", "YandexNativeAdView"), js.managers.keys)
  }
}
