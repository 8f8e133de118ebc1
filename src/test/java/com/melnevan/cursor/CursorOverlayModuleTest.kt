/*
 * Covers what needs no running service. It checks the overlay permission through ShadowSettings
 * and the two settings screens the module opens. It also checks how CursorAccessibilityService's
 * emit functions reach JS. Events land in the started context's jsEvents as CursorOverlay pairs
 * with a type field. If reactContext points at a context that was never started, the events are
 * lost.
 */
package com.melnevan.cursor

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.melnevan.cursorEvent
import com.melnevan.js
import com.melnevan.module
import com.melnevan.startReact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CursorOverlayModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val react = startReact()
  private val cursor = react.module<CursorOverlayModule>("CursorOverlay")

  @Test
  fun isOverlayPermissionGrantedFollowsThePermission() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js(cursor::isOverlayPermissionGranted).value)
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, js(cursor::isOverlayPermissionGranted).value)
  }

  @Test
  fun settingsOpenInANewTask() {
    cursor.openOverlayPermissionSettings()
    val overlay = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
    // The data URI is package: plus this app's package name, so the settings screen opens on this
    // app.
    assertEquals("package:com.melnevan", overlay.dataString)
    // Starting an activity from a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK.
    assertTrue(overlay.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    cursor.openAccessibilitySettings()
    val accessibility = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.action)
    assertTrue(accessibility.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun eventsReachJsOnlyWhileReactIsActive() {
    // These calls work without connecting the accessibility service.
    CursorAccessibilityService.emitSharedText("shared")
    CursorAccessibilityService.emitBubbleText("picked")
    CursorAccessibilityService.emitBubbleRetarget("hello", "de")
    assertEquals(
      listOf(
        cursorEvent("type" to "sharedText", "text" to "shared"),
        cursorEvent("type" to "bubbleText", "text" to "picked"),
        cursorEvent("type" to "bubbleRetarget", "text" to "hello", "target" to "de"),
      ),
      react.jsEvents,
    )

    // Built directly, this context never had startInstance run, so it has no active instance.
    val inactive = ReactApplicationContext(app)
    CursorAccessibilityService.reactContext = inactive
    CursorAccessibilityService.emitSharedText("lost")
    assertEquals(emptyList<Any>(), inactive.jsEvents)
  }
}
