package info.obvobex.formslib.signatureView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A white pad the user signs on with a finger. The drawing is kept in a bitmap of the view's size.
 */
class SignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private var drawing: Bitmap? = null
    private var drawingCanvas: Canvas? = null
    private var signatureCallbacks: SignatureCallbacks? = null
    private var signatureEnabled = true
    private var lastX = 0f
    private var lastY = 0f

    /**
     * The drawing. A bitmap set here is shown scaled to the view's size.
     */
    var bitmap: Bitmap
        get() = drawing ?: newDrawing(null)
        set(value) {
            // A mutable copy: strokes are drawn onto it
            drawing = value.copy(Bitmap.Config.ARGB_8888, true)
            drawingCanvas = Canvas(drawing!!)
            if (width > 0 && height > 0) newDrawing(drawing)
            invalidate()
        }

    /**
     * A copy of the drawing on its white background.
     */
    val signatureBitmap: Bitmap
        get() = bitmap.copy(Bitmap.Config.ARGB_8888, false)

    fun setSignatureCallbacks(callbacks: SignatureCallbacks) {
        signatureCallbacks = callbacks
    }

    fun setEnableSignature(enable: Boolean) {
        signatureEnabled = enable
    }

    fun clearCanvas() {
        newDrawing(null)
        invalidate()
    }

    /**
     * Makes a white drawing of the view's size, with [old] scaled into it if given.
     */
    private fun newDrawing(old: Bitmap?): Bitmap {
        val bmp = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        old?.let { canvas.drawBitmap(it, null, Rect(0, 0, bmp.width, bmp.height), null) }
        drawing = bmp
        drawingCanvas = canvas
        return bmp
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        newDrawing(drawing)
    }

    override fun onDraw(canvas: Canvas) {
        drawing?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!signatureEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a pager from taking the stroke as a swipe
                parent?.requestDisallowInterceptTouchEvent(true)
                if (drawing == null) newDrawing(null)
                drawingCanvas?.drawPoint(x, y, paint)
                signatureCallbacks?.onSignatureStarted()
            }
            MotionEvent.ACTION_MOVE -> drawingCanvas?.drawLine(lastX, lastY, x, y, paint)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drawingCanvas?.drawLine(lastX, lastY, x, y, paint)
                signatureCallbacks?.onSignatureFinished()
            }
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }
}
