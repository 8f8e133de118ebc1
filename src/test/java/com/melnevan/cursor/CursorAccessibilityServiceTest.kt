/*
 * Checks textAtPoint on trees built with node and connectService. The smallest node that holds the
 * point and has usable text wins, with its text trimmed and cut to an optional length. Blank text
 * falls back to the description, and nothing is found outside the tree or after unbind. The
 * module's isServiceEnabled follows the same connect and unbind.
 */
package com.melnevan.cursor

import android.graphics.Rect
import com.melnevan.js
import com.melnevan.module
import com.melnevan.startReact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CursorAccessibilityServiceTest {
  private val page = Rect(0, 0, 1000, 2000)
  private val line = Rect(0, 100, 1000, 200)

  @Test
  fun textAtPointTakesTheSmallestNodeTrimmedAndCut() {
    val service = connectService(
      node(page, "Page", null, node(line, "  Bonjour le monde  "), node(Rect(0, 300, 1000, 400)))
    )
    try {
      // The 7 keeps the first 7 characters of the trimmed text, so Bonjour le monde becomes
      // Bonjour.
      assertEquals("Bonjour", CursorAccessibilityService.textAtPoint(50, 150, 7))
      assertEquals("Page", CursorAccessibilityService.textAtPoint(50, 350))
      assertNull(CursorAccessibilityService.textAtPoint(50, 3000))
    } finally {
      service.onUnbind(null)
    }
    assertNull(CursorAccessibilityService.textAtPoint(50, 150))
  }

  @Test
  fun blankTextGivesWayToTheDescription() {
    val service = connectService(node(page, "Page", null, node(line, " ", "Play")))
    try {
      assertEquals("Play", CursorAccessibilityService.textAtPoint(50, 150))
    } finally {
      service.onUnbind(null)
    }
  }

  @Test
  fun isServiceEnabledFollowsConnectAndUnbind() {
    val cursor = startReact().module<CursorOverlayModule>("CursorOverlay")
    val service = connectService(node(page, "Page"))
    assertEquals(true, js(cursor::isServiceEnabled).value)
    service.onUnbind(null)
    assertEquals(false, js(cursor::isServiceEnabled).value)
  }
}
