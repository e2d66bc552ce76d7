/*
 * Loads Yandex native ads on request from JS and parks each loaded ad in a shared map keyed by
 * block id. Native code later retrieves it with `poll`. Loading waits until `YandexAdsInitTracker`
 * reports SDK initialization. Each request settles its promise on success, on failure, or after a
 * 15-second timeout. A separate method reports the ads package version through PackageManager,
 * falling back to fixed text.
 */
package by.branolia.app.yandexads

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdOptions

class RNYandexNativeModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * There is one slot per block id, so a second successful load for the same id replaces the
         * ad that has not been polled yet.
         */
        val adCache = mutableMapOf<String, NativeAd>()

        @JvmStatic
        fun poll(blockId: String): NativeAd? {
            synchronized(adCache) {
                return adCache.remove(blockId)
            }
        }
    }

    override fun getName() = "RNYandexNativeModule"

    @ReactMethod
    fun getSdkVersion(promise: Promise) {
        try {
            val map = Arguments.createMap()
            
            // Попытка получить версию из PackageInfo
            val yandexAdsPkgInfo = try {
                reactApplicationContext.packageManager.getPackageInfo(
                    "com.yandex.mobile.ads",
                    0
                )
            } catch (_: Exception) {
                null
            }
            // When the package lookup throws, the reported version becomes this placeholder text
            // instead of an error.
            val yandexAdsVersion = yandexAdsPkgInfo?.versionName ?: "com.yandex.mobile.ads не найден"
            
            map.putString("sdkVersion", yandexAdsVersion)
            map.putString("appMetricaVersion", "не установлена")
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("SDK_INFO_ERROR", e.message)
        }
    }

    @ReactMethod
    fun loadAd(blockId: String, promise: Promise) {
        // The work is queued until SDK initialization and then runs on the main looper, which is
        // also where the timeout handler below posts.
        YandexAdsInitTracker.doAfterInit {
            val activity = getCurrentActivity()
            if (activity == null) {
                promise.reject("NO_ACT", "No activity")
                return@doAfterInit
            }

            val loader = NativeAdLoader(activity)

            val timeoutHandler = Handler(Looper.getMainLooper())
            val timeoutRunnable = Runnable {
                loader.cancelLoading()
                promise.reject("TIMEOUT", "Ad load timeout")
            }
            // If neither callback arrives within 15000 ms, the load is cancelled and the promise
            // is rejected with TIMEOUT.
            timeoutHandler.postDelayed(timeoutRunnable, 15000) // 15 секунд таймаут

            val options = NativeAdOptions.Builder()
                .setShouldLoadImagesAutomatically(true)
                .build()

            loader.loadAd(AdRequest.Builder(blockId).build(), options, object : NativeAdLoadListener {
                override fun onAdLoaded(ad: NativeAd) {
                    // Cancelling the pending timeout stops it from rejecting a promise that is
                    // being resolved here.
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    
                    synchronized(adCache) {
                        adCache[blockId] = ad
                    }
                    // JS receives only `true`; the ad object itself stays in the cache for `poll`.
                    promise.resolve(true)
                }
                
                override fun onAdFailedToLoad(error: AdRequestError) {
                    timeoutHandler.removeCallbacks(timeoutRunnable)
                    promise.reject("FAIL", "Code ${error.code}: ${error.description}")
                }
            })
        }
    }
}
