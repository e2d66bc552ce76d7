/*
 * Builds the app's React Native side without a JS runtime. It reads the packages from
 * MainApplication's host, indexes modules and view managers by getName(), and records every event
 * the views send. Module methods are found by reflection and get an Outcome as their trailing
 * promise. Views are created, given props and attached to the activity. The ads SDK answers on the
 * main looper, so callers use run() before they read outcomes or events.
 */
package by.branolia.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's and JavaScript's part for the example and the tests: an activity resumed as
 * the host's current activity, the app's modules and view managers found by their JS names, module
 * methods called by name with a promise, views made and given props by their JS names, events kept.
 */
class JsSide {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * setup() takes the activity through create, start and resume, so its content view can host the
   * views that view() makes.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The current activity is set at once. Tests clear it with onHostResume(null) to reach the path
   * where loadAd has no activity.
   */
  val context = ReactApplicationContext(app).apply { onHostResume(activity) }
  private val packages = app.reactNativeHost.getPackages()
  /**
   * associateBy keeps the last module if two share a name.
   */
  val modules = packages.flatMap { it.createNativeModules(context) }.associateBy { it.getName() }
  val managers = packages.flatMap { it.createViewManagers(context) }.associateBy { it.getName() }
  /**
   * Holds the events of every tag in the order they arrive; events(tag) filters them by tag.
   */
  val events = mutableListOf<Event>()

  data class Event(val tag: Int, val name: String, val body: WritableMap?)

  /** What a call settled with: the resolved value, or the rejection's code and message. */
  class Outcome : Promise {
    var value: Any? = null
    var code: String? = null
    var settled = false

    override fun resolve(value: Any?) = settle(null, value)

    override fun reject(code: String, message: String?) = settle(code, message)

    override fun reject(code: String, throwable: Throwable?) = settle(code, throwable)

    private fun settle(code: String?, value: Any?) {
      // A promise settles at most once, so a second resolve or reject fails the test here instead
      // of going unseen.
      check(!settled) { "settled twice" }
      settled = true
      this.code = code
      this.value = value
    }

    // For example, resolve(true) prints "resolved true", and reject("NO_ACT", m) prints "rejected
    // NO_ACT: m".
    override fun toString() = if (!settled) "pending" else if (code == null) "resolved $value" else "rejected $code: $value"
  }

  init {
    // getJSModule(RCTEventEmitter) on this context, or on a ThemedReactContext built over it,
    // returns this recorder. That is how every event a view sends reaches events.
    context.registerJSModule(RCTEventEmitter::class.java, object : RCTEventEmitter {
      override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
        events += Event(targetTag, eventName, event)
      }
    })
  }

  /** Calls a module method as JS does; the outcome is filled in once the looper has run. */
  fun call(module: String, method: String, vararg args: Any?): Outcome {
    val outcome = Outcome()
    val target = modules.getValue(module)
    // Calls the first public method that has this name and @ReactMethod, with the outcome appended
    // after args. If the argument count does not match, invoke throws IllegalArgumentException.
    target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }.invoke(target, *args, outcome)
    return outcome
  }

  @Suppress("UNCHECKED_CAST")
  fun manager(name: String) = managers.getValue(name) as ViewManager<FrameLayout, *>

  /** Creates a view under its tag, sets its props and puts it into the activity, as React Native does. */
  fun view(manager: String, tag: Int, props: Map<String, Any?>): FrameLayout {
    val viewManager = manager(manager)
    // The themed context wraps the activity but passes current-activity lookups and JS modules on
    // to context.
    val view = viewManager.createView(tag, ThemedReactContext(context, activity))
    viewManager.updateProperties(view, props)
    // The view is attached under the activity's content view, as React Native would place it in
    // the window.
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
    return view
  }

  fun drop(manager: String, view: FrameLayout) {
    (view.parent as ViewGroup).removeView(view)
    manager(manager).onDropViewInstance(view)
  }

  /** Runs the main looper: what is due now, then what falls due within [seconds]. */
  fun run(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  /**
   * For example, onAdLoaded with body {blockId=X} on this tag reads "onAdLoaded {blockId=X}".
   */
  fun events(tag: Int) = events.filter { it.tag == tag }.map { "${it.name} ${it.body}" }
}

/** The view and all views below it, depth first. */
fun views(view: View): List<View> =
  listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
