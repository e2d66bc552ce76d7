/*
 * Gives React Native the app's two native modules and its banner and native-ad view managers,
 * building new instances on every call. JsSide calls both methods once each and keys the results
 * by their JS names.
 */
package by.branolia.app

import by.branolia.app.yandexads.RNYandexBannerViewManager
import by.branolia.app.yandexads.RNYandexNativeAdViewManager
import by.branolia.app.yandexads.RNYandexNativeModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own native modules and views, handed to React Native by [MainApplication].
 */
class AppPackage : ReactPackage {
  /**
   * Each module's JS name comes from its getName(); JsSide looks modules up by that name, for
   * example "AppUpdateStorage".
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AppUpdateStorageModule(reactContext), RNYandexNativeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(RNYandexBannerViewManager(), RNYandexNativeAdViewManager())
}
