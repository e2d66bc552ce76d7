// Stand-in for React Native's UI manager (its runtime needs native libraries that can't load here):
// it creates a view under its React tag, sets props by their JS names and drops the view.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** The context of the views: the activity, with the app context's current activity and JS modules. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) :
  ReactContext(base) {
  override val currentActivity get() = reactApplicationContext.currentActivity

  override fun <T : Any> getJSModule(jsInterface: Class<T>): T = reactApplicationContext.getJSModule(jsInterface)
}

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

  open fun onDropViewInstance(view: T) {}

  fun createView(reactTag: Int, context: ThemedReactContext): T =
    createViewInstance(context).apply { id = reactTag }

  fun updateProperties(view: T, props: Map<String, Any?>) {
    for ((name, value) in props) {
      // A prop with no setter throws here, where React Native skips it. No
      // onAfterUpdateTransaction call follows the props here, as it does in React Native.
      javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(this, view, value)
    }
  }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
