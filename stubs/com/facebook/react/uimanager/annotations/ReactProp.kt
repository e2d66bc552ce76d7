// Stand-in for React Native's prop annotation: ViewManager.updateProperties sets a prop through the
// setter that carries its JS name.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
