/*
 * Runs the pen service as Android would. The module's showBubble, showBubbleResult and hideBubble
 * start it with an intent, and deliver hands the next started intent to one service instance kept
 * across the test. Windows are read from Robolectric's shadow window manager, where the pen comes
 * first and the result after it. The drag test connects the accessibility service over a fake
 * screen so that the release point finds text. The result test follows a language tap back to JS.
 */
package com.melnevan.cursor

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.melnevan.cursorEvent
import com.melnevan.js
import com.melnevan.module
import com.melnevan.startReact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleOverlayServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val react = startReact()
  private val cursor = react.module<CursorOverlayModule>("CursorOverlay")
  private val windowManager = app.getSystemService(WindowManager::class.java)
  /**
   * Kept so every delivered intent reaches the same service and its pen and result fields, as with
   * a running service.
   */
  private var controller: ServiceController<BubbleOverlayService>? = null

  /** Runs the service on the intent that the module last started, as Android would. */
  private fun deliver() {
    val service = controller ?: Robolectric.buildService(BubbleOverlayService::class.java).create()
    // nextStartedService takes the intent off Robolectric's queue, so each call delivers the next
    // one.
    controller = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
  }

  /** The service's windows, each checked to lie over other apps. */
  private fun overlays(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.onEach {
      val params = it.layoutParams as WindowManager.LayoutParams
      assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
    }

  /**
   * Depth-first order, so the result box yields its translation before its languages line.
   */
  private fun texts(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    // An obtained event has no offset, so x and y also serve as the raw screen point that PenDrag
    // reads.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
  }

  @Test
  fun showBubbleNeedsTheOverlayPermissionThenShowsOnePen() {
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals("OVERLAY_PERMISSION_DENIED", js(cursor::showBubble).code)
    // With the permission denied, the module rejects and starts no service at all.
    assertEquals(null, shadowOf(app).nextStartedService)

    ShadowSettings.setCanDrawOverlays(true)
    js(cursor::showBubble)
    // peek leaves the intent queued for deliver.
    assertEquals(BubbleOverlayService.ACTION_SHOW, shadowOf(app).peekNextStartedService().action)
    deliver()
    js(cursor::showBubble)
    deliver()
    // The second SHOW found the pen already there, so only one window remains.
    assertEquals(1, overlays().size)
  }

  @Test
  fun lettingThePenGoOverTextSendsItToJs() {
    val line = node(Rect(0, 500, 1000, 600), "Hola")
    val screen = connectService(node(Rect(0, 0, 1000, 2000), "Page", null, line))
    try {
      ShadowSettings.setCanDrawOverlays(true)
      js(cursor::showBubble)
      deliver()
      val pen = overlays().single()
      touch(pen, MotionEvent.ACTION_DOWN, 200f, 200f)
      touch(pen, MotionEvent.ACTION_MOVE, 300f, 550f)
      touch(pen, MotionEvent.ACTION_UP, 300f, 550f)
      // Pressed at the pen's own corner (200, 200), the offsets are zero, so the pen lands at x
      // 300, a point inside the Hola line's bounds.
      assertEquals(300, (pen.layoutParams as WindowManager.LayoutParams).x)
      assertEquals(listOf(cursorEvent("type" to "bubbleText", "text" to "Hola")), react.jsEvents)
    } finally {
      // Unbinding in finally keeps the accessibility service from staying connected for later
      // tests, even when an assert fails.
      screen.onUnbind(null)
    }
  }

  @Test
  fun resultShowsTheTranslationAndItsLanguagesRetarget() {
    ShadowSettings.setCanDrawOverlays(true)
    js(cursor::showBubble)
    deliver()
    cursor.showBubbleResult("Hello", "Hallo", "en", "de")
    deliver()
    cursor.showBubbleResult("Hello", "Bonjour", "en", "fr")
    deliver()

    // drop(1) skips the pen; single proves the first result was removed when the second came.
    val (translated, languages) = texts(overlays().drop(1).single())
    assertEquals("Bonjour", translated.text.toString())
    languages.performClick()
    assertEquals(
      listOf(cursorEvent("type" to "bubbleRetarget", "text" to "Hello", "target" to "fr")),
      react.jsEvents,
    )

    cursor.hideBubble()
    deliver()
    assertEquals(0, overlays().size)
  }
}
