// Stand-in for React Native's bridge (its runtime needs native libraries that can't load here):
// modules, promises, event maps, and the context through which JS modules are reached.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

/** Handed to a @ReactMethod by the JS side, which receives what is resolved or rejected. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)
}

/** A plain map that the JS side reads back. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putInt(key: String, value: Int) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private var activity: Activity? = null
  private val jsModules = HashMap<Class<*>, Any>()

  open val currentActivity: Activity? get() = activity

  /** The host calls this when an activity comes to the front. */
  fun onHostResume(activity: Activity?) {
    // Only the activity is stored here. React Native's onHostResume also calls the context's
    // lifecycle listeners.
    this.activity = activity
  }

  /** Where the JS side puts what receives calls of a JS module, such as events. */
  fun <T : Any> registerJSModule(jsInterface: Class<T>, module: T) {
    jsModules[jsInterface] = module
  }

  open fun <T : Any> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsModules.getValue(jsInterface))
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext
) : NativeModule {
  fun getCurrentActivity(): Activity? = reactApplicationContext.currentActivity
}
