/*
 * Gives React Native's host a new AudioRecorderModule bound to the context passed in, and no view
 * managers, so JS reaches the recorder only through NativeModules.
 */
package com.melnevan.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Has no autolink entry, so MainApplication adds it to hand [AudioRecorderModule] to the host. */
class AudioRecorderPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AudioRecorderModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
