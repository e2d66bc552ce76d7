/*
 * Starts the app by giving React Native AppPackage as its only package and initializing the Yandex
 * ads SDK when the process starts. The SDK's completion callback marks YandexAdsInitTracker ready,
 * and nothing waits on that callback here.
 */
package by.branolia.app

import android.app.Application
import by.branolia.app.yandexads.YandexAdsInitTracker
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.yandex.mobile.ads.common.MobileAds

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(AppPackage())
    }

  override fun onCreate() {
    super.onCreate()
    // Ad loads queued with doAfterInit wait until the SDK reports that it is ready.
    MobileAds.initialize(this) { YandexAdsInitTracker.onInitialized() }
  }
}
