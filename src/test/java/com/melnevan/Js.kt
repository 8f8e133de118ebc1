/*
 * Helpers that play JS's side in Robolectric tests. startReact starts the host the application
 * builds, module finds a native module by name, and js runs one module method with a JsPromise
 * that records how it settled. cursorEvent builds the pair that jsEvents records for an event.
 */
package com.melnevan

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import org.robolectric.RuntimeEnvironment

/** Does JS's part for the tests and the example: starts the app's host as React Native does. */
fun startReact(): ReactContext {
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  host.start()
  // Throws a NullPointerException if start left no current context.
  return host.currentReactContext!!
}

/** Finds a module by name, as JS does with `NativeModules[name]`. */
inline fun <reified T> ReactContext.module(name: String): T = getNativeModule(name) as T

/** The JS promise a module method settles: its value, or its rejection's code. */
class JsPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    this.code = code
  }

  /**
   * The throwable, like the message, is dropped; only the code is kept.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

/** Calls a module method with a fresh promise and hands the promise back to read. */
fun js(call: (JsPromise) -> Unit): JsPromise = JsPromise().also(call)

/** An event as JS receives it on the CursorOverlay channel. */
fun cursorEvent(vararg fields: Pair<String, String>) = "CursorOverlay" to mapOf(*fields)
