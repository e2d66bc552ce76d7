/*
 * Runs the app's features in order inside Robolectric. JsSide calls module methods and makes views
 * by their JS names. js.run() drives the main looper where the ads SDK posts its answers, so each
 * step reads its outcomes and events only after a run. The steps share state:
 * RNYandexNativeModule.adCache keeps ads preloaded in step 4 for the cards in step 5, and the
 * context's current activity is cleared and then restored between them.
 */
package by.branolia.app

import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import by.branolia.app.yandexads.RNYandexNativeModule
import by.branolia.app.yandexads.YandexAdsInitTracker
import com.android.providers.media.MediaProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app as its users run it: MainApplication from the manifest, and JavaScript's part played by
 * [JsSide]. Prints a line per result; asserts nothing. Run: mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    // This read comes before anything has run the main looper, which is where MobileAds.initialize
    // posts its completion.
    println("1. start: SDK ready ${YandexAdsInitTracker.isInitialized}")
    // Registers the media store under the "media" authority before any Downloads access. Without
    // it, deleteDownloadedReleaseApks resolves 0, as AppUpdateStorageTest shows.
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    val js = JsSide()
    println("1. start: SDK ready ${YandexAdsInitTracker.isInitialized}; modules ${js.modules.keys}; views ${js.managers.keys}")

    val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    // Two rows named app-release.apk and one other file, all owned by this app. Every duplicate
    // should go, leaving only notes.pdf.
    for (name in listOf("app-release.apk", "notes.pdf", "app-release.apk")) {
      js.app.contentResolver.insert(downloads, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, js.app.packageName)
      })
    }
    // This call settles without a looper run, so its outcome can be printed at once. With the rows
    // above, AppUpdateStorageTest expects "resolved 2".
    val deleted = js.call("AppUpdateStorage", "deleteDownloadedReleaseApks")
    // A null projection returns every column, so the name column is found by its name rather than
    // by index.
    val left = js.app.contentResolver.query(downloads, null, null, null, null)!!.use { c ->
      generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("_display_name")) else null }.toList()
    }
    println("2. deleteDownloadedReleaseApks: $deleted; left in Downloads: $left")

    println("3. getSdkVersion: ${js.call("RNYandexNativeModule", "getSdkVersion")}")

    // Each loadAd only starts a load, and both outcomes stay pending until js.run() delivers the
    // SDK's posted answers. The second block id does not have the digits the SDK needs, so that
    // load is rejected with FAIL.
    val loads = listOf("R-M-1234567-1", "R-M-XXXXXXXX-1").associateWith { js.call("RNYandexNativeModule", "loadAd", it) }
    js.run()
    // With no current activity the module rejects loadAd with NO_ACT. The activity is restored
    // afterwards so that the views below have a host.
    js.context.onHostResume(null)
    val noActivity = js.call("RNYandexNativeModule", "loadAd", "R-M-1234567-1")
    js.run()
    js.context.onHostResume(js.activity)
    loads.forEach { (id, outcome) -> println("4. loadAd($id): $outcome") }
    println("4. loadAd(R-M-1234567-1) with no activity: $noActivity")

    // Card 11 has a dark surface and an outline, card 12 a light surface, and card 13 a block id
    // the SDK refuses. Card 13 should report onAdError and stay empty.
    val cards = mapOf(
      11 to mapOf("surfaceColor" to "#121212", "outlineColor" to "#3A3A3A", "blockId" to "R-M-1234567-1"),
      12 to mapOf("surfaceColor" to "#FFFFFF", "blockId" to "R-M-1234567-2"),
      13 to mapOf("blockId" to "R-M-XXXXXXXX-X"),
    ).mapValues { (tag, props) -> js.view("YandexNativeAdView", tag, props) }
    js.run()
    for ((tag, view) in cards) {
      println("5. YandexNativeAdView $tag: ${js.events(tag)}")
      println("5.   card: ${describe(view)}")
    }
    // A card that shows a preloaded ad removes it from the cache, as YandexNativeAdViewTest
    // checks, so this lists the preloads from step 4 that no card has taken.
    println("5. preloaded ads not yet shown: ${RNYandexNativeModule.adCache.keys}")

    // Banner 22 has no block id. The view then requests a placeholder id that the SDK refuses, so
    // the banner keeps failing and retrying.
    val banners = mapOf(
      21 to mapOf("blockId" to "R-M-1234567-3", "refreshKey" to "a"),
      22 to mapOf("blockId" to null),
    ).mapValues { (tag, props) -> js.view("YandexBannerAdView", tag, props) }
    js.run()
    // Only a changed refreshKey reloads, so banner 21 should report its load twice.
    js.manager("YandexBannerAdView").updateProperties(banners.getValue(21), mapOf("refreshKey" to "b"))
    // Seven 15-second steps outlast banner 22's five retries, which come 15 s apart after its
    // first failure, so it reports six onAdError events in all.
    repeat(7) { js.run(15) }
    // Dropping banner 21 tears it down, so its child count printed below should be 0.
    js.drop("YandexBannerAdView", banners.getValue(21))
    js.run(15)
    for (tag in banners.keys) js.events(tag).forEach { println("6. YandexBannerAdView $tag: $it") }
    println("6. YandexBannerAdView 21 after its drop: ${banners.getValue(21).childCount} children")
  }

  /**
   * Lists a card's rating and its texts with their colours, in depth-first order, and skips all
   * other views. %08X prints a colour as eight hex digits with alpha first, for example FF1C1B1F.
   */
  private fun describe(view: View) = views(view).mapNotNull {
    when (it) {
      is RatingBar -> "rating ${it.rating}"
      is TextView -> "'${it.text}' #%08X".format(it.currentTextColor)
      else -> null
    }
  }.joinToString(", ")
}
