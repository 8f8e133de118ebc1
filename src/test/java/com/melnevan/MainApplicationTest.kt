/*
 * Checks that Robolectric's application is MainApplication and that its started host registers
 * both modules under the names JS uses, each as the expected class.
 */
package com.melnevan

import com.melnevan.audio.AudioRecorderModule
import com.melnevan.cursor.CursorOverlayModule
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun startedHostHoldsBothModulesByName() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    val react = startReact()
    assertTrue(react.hasActiveReactInstance())
    assertTrue(react.getNativeModule("RNAudioRecorder") is AudioRecorderModule)
    assertTrue(react.getNativeModule("CursorOverlay") is CursorOverlayModule)
  }
}
