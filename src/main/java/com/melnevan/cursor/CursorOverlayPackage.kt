/*
 * Gives React Native's host a new CursorOverlayModule bound to the context passed in, and no view
 * managers, so JS reaches the cursor features only as a native module.
 */
package com.melnevan.cursor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Has no autolink entry, so MainApplication adds it to hand [CursorOverlayModule] to the host. */
class CursorOverlayPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(CursorOverlayModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
