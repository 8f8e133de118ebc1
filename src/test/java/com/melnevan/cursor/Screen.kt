/*
 * Builds accessibility trees for the cursor tests. node makes a node with screen bounds, text,
 * description and children linked through Robolectric's shadow. connectService sets a tree as the
 * active window's root, then runs onServiceConnected as Android would after binding.
 */
package com.melnevan.cursor

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A node of the active window's tree at [bounds], holding [children]. */
fun node(
  bounds: Rect,
  text: String? = null,
  description: String? = null,
  vararg children: AccessibilityNodeInfo,
) = AccessibilityNodeInfo().apply {
  setBoundsInScreen(bounds)
  this.text = text
  contentDescription = description
  children.forEach { shadowOf(this).addChild(it) }
}

/** Binds the service over a window whose tree is [root], calling back as Android does. */
fun connectService(root: AccessibilityNodeInfo): CursorAccessibilityService =
  Robolectric.setupService(CursorAccessibilityService::class.java).also {
    shadowOf(it).setRootInActiveWindow(root)
    // onServiceConnected is protected, so it is reached by reflection.
    CursorAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
      .apply { isAccessible = true }.invoke(it)
  }
