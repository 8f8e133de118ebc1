/*
 * Each start intent is dispatched on its action. SHOW adds the pen window, RESULT rebuilds the
 * result window from the intent's extras, and HIDE removes both and stops the service. The windows
 * live in pen and result, which are null whenever that window is off screen, so nothing is added
 * or removed twice. The pen's LayoutParams object is shared with its PenDrag listener, which
 * rewrites x and y during a drag; showResult reads those values back to place the result below the
 * pen. Text and language taps leave through CursorAccessibilityService's emit functions, not
 * through this service.
 */
package com.melnevan.cursor

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The floating pen. It is drawn over other apps as overlay windows built in code: the person drags
 * the pen over text and lets go, and the text under that point goes to JS as a bubbleText event.
 * JS answers with a translation, shown beside the pen; tapping its languages asks JS for another
 * target language. Started by [CursorOverlayModule] with the SHOW, RESULT and HIDE actions.
 */
class BubbleOverlayService : Service() {
  /**
   * Fetched on first use, so a service that never shows a window never asks for it.
   */
  private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
  /**
   * Null while no pen window exists; showPen sets it and removeViews clears it after removing the
   * window.
   */
  private var pen: TextView? = null
  /**
   * The one result window, or null; removeResult drops it before each new result and on HIDE or
   * destroy.
   */
  private var result: View? = null

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * A null intent or an unknown action falls through the when and changes nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_SHOW -> showPen()
      // Missing extras become empty strings, so a RESULT without them still shows an empty
      // translation and a bare arrow.
      ACTION_RESULT -> showResult(
        intent.getStringExtra("original").orEmpty(),
        intent.getStringExtra("translated").orEmpty(),
        intent.getStringExtra("source").orEmpty(),
        intent.getStringExtra("target").orEmpty(),
      )
      ACTION_HIDE -> {
        removeViews()
        // When the service ends, onDestroy runs removeViews again and finds both fields already
        // null.
        stopSelf()
      }
    }
    // After a kill the pen stays gone until JS shows it again.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // Removes any windows still shown if the service ends without a HIDE, so none outlive it.
    removeViews()
    super.onDestroy()
  }

  /** Adds the pen once; a second SHOW leaves the pen where the person put it. */
  private fun showPen() {
    if (pen != null) return
    // The same params object goes to addView and to PenDrag, which changes its x and y and passes
    // it back through updateViewLayout.
    val params = overlayParams(PEN_START, PEN_START)
    // Solid blue, darker while it is held, with a pen glyph on it.
    val view = TextView(this).apply {
      text = "✎"
      textSize = 24f
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      setBackgroundColor(PEN_COLOR)
      setPadding(PEN_PADDING, PEN_PADDING, PEN_PADDING, PEN_PADDING)
      setOnTouchListener(PenDrag(params))
    }
    windowManager.addView(view, params)
    pen = view
  }

  /** Moves the pen with the finger; on release, sends the text under the release point to JS. */
  private inner class PenDrag(private val params: WindowManager.LayoutParams) :
    View.OnTouchListener {
    /**
     * The distance from the finger to the pen's top-left corner, taken at press so the pen keeps
     * its grip instead of jumping under the finger.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Example: a pen at (200, 200) pressed at raw (230, 210) gives offsets (-30, -10); a
          // move to raw (330, 560) then puts the pen at (300, 550).
          offsetX = params.x - event.rawX
          offsetY = params.y - event.rawY
          view.setBackgroundColor(PEN_HELD_COLOR)
        }
        MotionEvent.ACTION_MOVE -> {
          params.x = (event.rawX + offsetX).toInt()
          params.y = (event.rawY + offsetY).toInt()
          // Without this call the changed params would not reach the window, and the pen would
          // stay where it was.
          windowManager.updateViewLayout(view, params)
        }
        MotionEvent.ACTION_UP -> {
          view.setBackgroundColor(PEN_COLOR)
          // Uses the finger's raw screen point, not the pen's corner; when the lookup gives null,
          // nothing is sent to JS.
          CursorAccessibilityService.textAtPoint(event.rawX.toInt(), event.rawY.toInt())
            ?.let { CursorAccessibilityService.emitBubbleText(it) }
        }
      }
      // Consuming every event, DOWN included, is what brings the gesture's later MOVE and UP
      // events to this listener.
      return true
    }
  }

  /** Shows [translated] below the pen, replacing any earlier result. */
  private fun showResult(original: String, translated: String, source: String, target: String) {
    // Removed first, so at most one result window is on screen.
    removeResult()
    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(RESULT_COLOR)
      setPadding(PEN_PADDING, PEN_PADDING, PEN_PADDING, PEN_PADDING)
    }
    box.addView(TextView(this).apply {
      text = translated
      setTextColor(Color.WHITE)
    })
    // Tapping the languages lets JS pick another target and send a new RESULT.
    box.addView(TextView(this).apply {
      text = "$source → $target"
      setTextColor(LANGUAGES_COLOR)
      // Sends the original text and the target this box was built with; a later RESULT builds a
      // new box with its own values.
      setOnClickListener { CursorAccessibilityService.emitBubbleRetarget(original, target) }
    })
    // The pen may be absent when a RESULT comes before SHOW, and the start position is used then.
    val penParams = pen?.layoutParams as WindowManager.LayoutParams?
    val x = penParams?.x ?: PEN_START
    // Example: a pen dragged to (300, 550) puts the result at (300, 710); with no pen the result
    // goes to (200, 360).
    val y = (penParams?.y ?: PEN_START) + RESULT_GAP
    windowManager.addView(box, overlayParams(x, y))
    result = box
  }

  private fun removeResult() {
    // Only a shown window is removed, so a call with none shown does nothing.
    result?.let { windowManager.removeView(it) }
    result = null
  }

  private fun removeViews() {
    removeResult()
    pen?.let { windowManager.removeView(it) }
    pen = null
  }

  /** A window over other apps at screen point ([x], [y]) that never takes the keyboard. */
  private fun overlayParams(x: Int, y: Int) = WindowManager.LayoutParams(
    WindowManager.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.WRAP_CONTENT,
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT,
  ).apply {
    gravity = Gravity.TOP or Gravity.START
    this.x = x
    this.y = y
  }

  companion object {
    /**
     * onStartCommand matches these actions exactly and ignores any other.
     */
    const val ACTION_SHOW = "com.melnevan.cursor.bubble.SHOW"
    const val ACTION_HIDE = "com.melnevan.cursor.bubble.HIDE"
    const val ACTION_RESULT = "com.melnevan.cursor.bubble.RESULT"

    /**
     * Pixel values: a new pen sits at (200, 200), and a result sits 160 below the pen's top edge.
     */
    private const val PEN_START = 200
    private const val PEN_PADDING = 24
    private const val RESULT_GAP = 160
    /**
     * These hex literals exceed Int's range, so Kotlin reads them as Long; toInt keeps the same 32
     * bits as an ARGB colour.
     */
    private const val PEN_COLOR = 0xFF1E88E5.toInt()
    private const val PEN_HELD_COLOR = 0xFF0D47A1.toInt()
    private const val RESULT_COLOR = 0xEE212121.toInt()
    private const val LANGUAGES_COLOR = 0xFF90CAF9.toInt()

    /** Whether the person allowed "Display over other apps", without which no pen can show. */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)
  }
}
