/*
 * Draws the image clipped to a circle, with an optional blurred disc behind it, and moves the view
 * by its translation while a touch drags it. The shadow setters store the radius and colour and
 * redraw, and onDraw reads them on every frame. onTouchEvent records the raw touch point and the
 * starting translation on down. It becomes a drag once the finger passes the slop, and then clamps
 * the translation so the view stays inside its parent. On up it reports the final translation to
 * the callback set through onDragged.
 */
package info.obvobex.formslib.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.hypot

/**
 * Round image with an optional shadow, which the user can drag inside its parent. A touch that
 * does not move past the touch slop is still a click.
 */
class CircularImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /**
     * Serves as the blur radius and also as the inset of the circle from the view's edge, so a
     * larger shadow shrinks the image.
     */
    private var shadowRadius = 0f
    /**
     * The disc is filled with this colour, and its shadow layer uses the same colour, which is
     * white until setShadowColor is called.
     */
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val clipPath = Path()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var downTranslationX = 0f
    private var downTranslationY = 0f
    private var dragging = false
    private var draggedCallback: ((x: Float, y: Float) -> Unit)? = null

    init {
        // Shadow layers are drawn in software
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    fun setShadowRadius(radius: Float) {
        shadowRadius = radius
        updateShadow()
    }

    fun setShadowColor(color: Int) {
        shadowPaint.color = color
        updateShadow()
    }

    private fun updateShadow() {
        shadowPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowPaint.color)
        invalidate()
    }

    /**
     * [callback] gets the new translationX and translationY when a drag ends.
     */
    fun onDragged(callback: (x: Float, y: Float) -> Unit) {
        draggedCallback = callback
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // For example, a 200 by 120 view with shadowRadius 10 gives cx 100, cy 60 and radius 60 -
        // 10 = 50, which leaves room for the blur.
        val radius = minOf(cx, cy) - shadowRadius
        // When the colour is fully transparent or there is no radius, no disc is drawn, and the
        // image is still clipped.
        if (Color.alpha(shadowPaint.color) != 0 && shadowRadius > 0) {
            canvas.drawCircle(cx, cy, radius, shadowPaint)
        }
        clipPath.reset()
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW)
        // Saving and restoring the canvas limits the circular clip to the image drawn by super.
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates, as translating the view moves its own coordinates
                downRawX = event.rawX
                downRawY = event.rawY
                downTranslationX = translationX
                downTranslationY = translationY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // The distance from the down point is measured in pixels, the same unit as the
                // scaled slop.
                if (!dragging && hypot(dx, dy) > touchSlop) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    // Ends the press, so no click follows the drag
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                if (dragging) {
                    val parentView = parent as? View
                    // This is the largest translation that keeps the right edge inside the parent:
                    // with a parent 500 wide, left 100 and width 80, the range is -100 to 320.
                    // maxOf keeps the minimum from exceeding the maximum, since coerceIn throws
                    // when it does.
                    val maxX = (parentView?.width ?: Int.MAX_VALUE) - left - width
                    val maxY = (parentView?.height ?: Int.MAX_VALUE) - top - height
                    translationX = (downTranslationX + dx).coerceIn(-left.toFloat(), maxOf(-left, maxX).toFloat())
                    translationY = (downTranslationY + dy).coerceIn(-top.toFloat(), maxOf(-top, maxY).toFloat())
                    // Consuming the move keeps super from treating it as part of a press.
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    draggedCallback?.invoke(translationX, translationY)
                    return true
                }
            }
            // A cancelled drag leaves the view where it was and does not call the callback.
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // Touches that never become a drag reach super, which turns them into clicks.
        return super.onTouchEvent(event)
    }
}
