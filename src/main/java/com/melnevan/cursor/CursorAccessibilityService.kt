package com.melnevan.cursor

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.collections.ArrayDeque

/**
 * Accessibility service used by the translator overlay. It serves two jobs:
 *
 *  1. Cursor-mode text extraction — given a point, locate the smallest
 *     AccessibilityNode under that point that has text or a content description
 *     and return it. JS calls [textAtPoint].
 *  2. Event forwarding — text and bubble events are sent to JS through the
 *     CursorOverlay event channel.
 */
class CursorAccessibilityService : AccessibilityService() {
  override fun onServiceConnected() {
    super.onServiceConnected()
    activeService = this
    serviceConnected = true
  }

  override fun onUnbind(intent: Intent?): Boolean {
    // Cleared only when it still points at this instance.
    if (activeService === this) activeService = null
    serviceConnected = false
    return super.onUnbind(intent)
  }

  override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
  override fun onInterrupt() {}

  /**
   * Walks only nodes whose screen bounds contain the point, keeping the text of the smallest-area
   * match. Returns null when there is no active window root or no match.
   */
  private fun findTextAt(x: Int, y: Int, maxLen: Int): String? {
    val root = rootInActiveWindow ?: return null
    val queue = ArrayDeque<AccessibilityNodeInfo>().apply { addLast(root) }
    var bestText: String? = null
    var bestArea = Long.MAX_VALUE

    while (queue.isNotEmpty()) {
      // removeLast makes this a depth-first stack walk. Order does not change the result, except
      // that on equal areas the first node visited wins.
      val node = queue.removeLast()
      val bounds = Rect()
      node.getBoundsInScreen(bounds)
      if (bounds.contains(x, y)) {
        val hasText = !node.text.isNullOrBlank() || !node.contentDescription.isNullOrBlank()
        if (hasText) {
          // Computed as Long so a large width times height cannot overflow Int.
          val area = bounds.width().toLong() * bounds.height()
          if (area < bestArea) {
            bestArea = area
            // Text is taken over contentDescription unless it is blank.
            bestText = node.text?.takeUnless { it.isBlank() }?.toString()
              ?: node.contentDescription?.toString()
          }
        }
        // Children are queued only under a node that contains the point, so a child lying outside
        // its parent's bounds is never reached.
        for (i in 0 until node.childCount) {
          node.getChild(i)?.let { queue.addLast(it) }
        }
      }
      // Every dequeued node, including the root, is recycled once it has been examined.
      node.recycle()
    }

    // Trimmed, then cut to maxLen characters; an empty result becomes null.
    return bestText?.trim()?.take(maxLen).takeIf { it?.isNotEmpty() == true }
  }

  companion object {
    const val EVENT_NAME = "CursorOverlay"

    private var activeService: CursorAccessibilityService? = null

    /**
     * Volatile because the flag is read from threads other than the service's.
     */
    @Volatile
    var serviceConnected: Boolean = false
      private set

    /**
     * Set by the module when it's constructed; used to emit events back into JS.
     */
    var reactContext: ReactApplicationContext? = null

    fun textAtPoint(x: Int, y: Int, maxLen: Int = 600): String? {
      val svc = activeService ?: return null
      // Any exception from walking the node tree is reported to JS as no text.
      return try {
        svc.findTextAt(x, y, maxLen)
      } catch (e: Exception) {
        null
      }
    }

    /** Sends [text] to JS as a sharedText event. */
    fun emitSharedText(text: String) {
      val payload = Arguments.createMap().apply {
        putString("type", "sharedText")
        putString("text", text)
      }
      emit(payload)
    }

    /** Sends [text] to JS as a bubbleText event. */
    fun emitBubbleText(text: String) {
      val payload = Arguments.createMap().apply {
        putString("type", "bubbleText")
        putString("text", text)
      }
      emit(payload)
    }

    /** Sends [text] together with a [target] to JS as a bubbleRetarget event. */
    fun emitBubbleRetarget(text: String, target: String) {
      val payload = Arguments.createMap().apply {
        putString("type", "bubbleRetarget")
        putString("text", text)
        putString("target", target)
      }
      emit(payload)
    }

    private fun emit(payload: WritableMap) {
      val ctx = reactContext ?: return
      // Events are dropped while no React instance is active.
      if (!ctx.hasActiveReactInstance()) return
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit(EVENT_NAME, payload)
    }
  }
}
