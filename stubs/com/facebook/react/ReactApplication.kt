// Stand-in for React Native's application API (its runtime needs native libraries that can't load
// here): the host reads the packages that the app lists.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(val application: Application) {
  /**
   * This is public here, whereas React Native declares getPackages protected.
   */
  abstract fun getPackages(): List<ReactPackage>
}
