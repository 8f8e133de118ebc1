/*
 * Bridges React Native JavaScript to the floating pen overlay and the cursor accessibility
 * service. Constructing the module hands its context to CursorAccessibilityService, so events
 * emitted there can reach JS. Bubble show, hide and result calls become Intents, with action
 * strings, sent to BubbleOverlayService. The remaining methods report permission or connection
 * state through promises, or open system settings screens.
 */
package com.melnevan.cursor

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CursorOverlayModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // Until a module is built, emit drops every event; a later module replaces the earlier
    // context.
    CursorAccessibilityService.reactContext = reactContext
  }

  override fun getName(): String = "CursorOverlay"

  @ReactMethod
  fun showBubble(promise: Promise) {
    // Checked up front so JS gets a distinct rejection code instead of a failed start.
    if (!BubbleOverlayService.canDrawOverlays(reactApplicationContext)) {
      promise.reject(
        "OVERLAY_PERMISSION_DENIED",
        "TransBridge needs 'Display over other apps' permission to show the floating pen."
      )
      return
    }
    try {
      val intent = Intent(reactApplicationContext, BubbleOverlayService::class.java)
        .setAction(BubbleOverlayService.ACTION_SHOW)
      reactApplicationContext.startService(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      // startService can throw, for example when background starts are disallowed; the message
      // goes to JS.
      promise.reject("START_FAILED", "Failed to start the floating pen: ${e.message}", e)
    }
  }

  @ReactMethod
  fun hideBubble() {
    val intent = Intent(reactApplicationContext, BubbleOverlayService::class.java)
      .setAction(BubbleOverlayService.ACTION_HIDE)
    // No promise here, so a failed hide is silent to JS.
    try {
      reactApplicationContext.startService(intent)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun isOverlayPermissionGranted(promise: Promise) {
    promise.resolve(BubbleOverlayService.canDrawOverlays(reactApplicationContext))
  }

  @ReactMethod
  fun openOverlayPermissionSettings() {
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
    // context rather than an Activity.
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${reactApplicationContext.packageName}")
    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    reactApplicationContext.startActivity(intent)
  }

  /**
   * Sends a finished translation (original → result) to the floating pen's
   * overlay service.
   */
  @ReactMethod
  fun showBubbleResult(original: String, translated: String, source: String, target: String) {
    // The extras use plain string keys that the overlay service must read with the same names.
    val intent = Intent(reactApplicationContext, BubbleOverlayService::class.java)
      .setAction(BubbleOverlayService.ACTION_RESULT)
      .putExtra("original", original)
      .putExtra("translated", translated)
      .putExtra("source", source)
      .putExtra("target", target)
    try {
      reactApplicationContext.startService(intent)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun isServiceEnabled(promise: Promise) {
    // Reports a live connection, not merely the settings toggle: the flag is set on connect and
    // cleared on unbind.
    promise.resolve(isServiceEnabled())
  }

  @ReactMethod
  fun openAccessibilitySettings() {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactApplicationContext.startActivity(intent)
  }

  private fun isServiceEnabled(): Boolean {
    // The service flags itself connected on its lifecycle callbacks.
    return CursorAccessibilityService.serviceConnected
  }
}
