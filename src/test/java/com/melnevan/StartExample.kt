/*
 * Prints each module's class, or null for a missing name, and the two cursor checks as their
 * promises resolve.
 */
package com.melnevan

import com.melnevan.cursor.CursorOverlayModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start as a person sees it: Android creates MainApplication from the manifest, and this does
 * the host's and JS's part. Not a test (surefire skips it); README's example command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val react = startReact()
    for (name in listOf("RNAudioRecorder", "CursorOverlay")) {
      println("NativeModules.$name: ${react.getNativeModule(name)?.javaClass?.name}")
    }
    val cursor = react.module<CursorOverlayModule>("CursorOverlay")
    // A bound method reference fits js because the method takes just a Promise.
    println("isOverlayPermissionGranted: ${js(cursor::isOverlayPermissionGranted).value}")
    println("isServiceEnabled: ${js(cursor::isServiceEnabled).value}")
  }
}
