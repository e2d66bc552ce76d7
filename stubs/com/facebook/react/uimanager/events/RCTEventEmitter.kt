// Stand-in for React Native's event emitter, a JS module: the JS side registers what receives the
// events that views send by their tag.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

interface RCTEventEmitter {
  fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?)
}
