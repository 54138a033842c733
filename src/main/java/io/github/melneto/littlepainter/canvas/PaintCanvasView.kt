/*
 * Lets fingers draw freehand lines and place tap stamps into an offscreen ARGB bitmap that onDraw
 * copies onto the view over its white background. onSizeChanged creates that bitmap and its
 * Canvas. Until it does, every drawing path returns early. onTouchEvent keeps one PointerStroke
 * per pointer id and feeds drawSegment or placeStamp. Both read the current immutable BrushStyle
 * at the moment they draw. The setters replace that BrushStyle, so a change takes effect on the
 * next segment or stamp. clearCanvas and undoClear share a single backup bitmap, which gives one
 * level of undo.
 */
package io.github.melneto.littlepainter.canvas

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A freeform multi-touch drawing canvas. Strokes are rendered into an
 * offscreen bitmap that is drawn on top of the view's background.
 *
 * This view keeps its own map of pointers -> strokes. ACTION_DOWN only
 * *registers* a pointer; it never touches the bitmap. Drawing starts on
 * ACTION_MOVE once a pointer has moved past the system touch-slop (see
 * [Classification]). A short tap that never moved places the current stamp
 * instead, if one is selected.
 */
@SuppressLint("ClickableViewAccessibility")
class PaintCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Per-device scaled slop in pixels. A pointer must move strictly farther than this from its
     * down point before it starts painting.
     */
    private val touchSlopPx = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /**
     * Keyed by MotionEvent pointer id, which stays stable for one finger across DOWN, MOVE and UP
     * events, even when other fingers lift.
     */
    private val activePointers = HashMap<Int, PointerStroke>()

    private var brush = BrushStyle(color = Color.BLACK, strokeWidthPx = 12f)

    /**
     * Null until the first layout with a non-zero size. drawSegment, placeStamp, onDraw and
     * clearCanvas all do nothing while it is null.
     */
    private var strokesBitmap: Bitmap? = null
    private var strokesCanvas: Canvas? = null

    // Single-level copy of the strokes taken right before the last clear,
    // so that clear can be undone once.
    private var preClearBackup: Bitmap? = null

    /**
     * Only color and strokeWidth are changed per segment. Round joins and caps hide the seams
     * between the many short line segments that make up one stroke.
     */
    private val paintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    // Used by drawSegment() when the brush is in DrawMode.ERASE.
    private val erasePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // CLEAR sets covered pixels to fully transparent, so this paint's color is irrelevant.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    private val stampPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stampStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Erased or cleared bitmap pixels reveal this background.
     */
    init {
        setBackgroundColor(Color.WHITE)
    }

    fun setBrushColor(newColor: Int) {
        // Picking a color also leaves erase mode, so the chosen color is what the next stroke
        // paints.
        brush = brush.copy(mode = DrawMode.PAINT, color = newColor)
    }

    fun setStrokeWidth(newWidthPx: Float) {
        brush = brush.copy(strokeWidthPx = newWidthPx)
    }

    fun setEraseMode(erase: Boolean) {
        brush = brush.copy(mode = if (erase) DrawMode.ERASE else DrawMode.PAINT)
    }

    val isErasing: Boolean get() = brush.mode == DrawMode.ERASE

    fun setStamp(shape: StampShape) {
        // Selecting a stamp forces PAINT mode, because taps place stamps only in PAINT mode.
        brush = brush.copy(mode = DrawMode.PAINT, stamp = shape)
    }

    fun currentStamp(): StampShape = brush.stamp

    fun clearCanvas() {
        val bitmap = strokesBitmap ?: return
        // Deep copy BEFORE the destructive clear: CLEAR wipes the pixel data,
        // so only a duplicate taken beforehand can restore it.
        preClearBackup = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        // Transparent rather than white, so the view background shows through, just as it does
        // after erasing.
        strokesCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        invalidate()
    }

    fun undoClear() {
        val backup = preClearBackup ?: return
        // With a null paint this draws source-over. Where the backup is transparent, strokes made
        // after the clear remain visible. The backup is used once and then dropped.
        strokesCanvas?.drawBitmap(backup, 0f, 0f, null)
        preClearBackup = null
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        // The old content is copied to the top-left corner. When the view shrinks it is cropped,
        // and when it grows the new area starts transparent.
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newBitmap)
        strokesBitmap?.let { newCanvas.drawBitmap(it, 0f, 0f, null) }
        strokesBitmap = newBitmap
        strokesCanvas = newCanvas

        // Android 10+ reserves the screen edges for system back-gesture swipes.
        // Declaring the whole view as a gesture exclusion keeps strokes that
        // start near the edges from being swallowed by the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            systemGestureExclusionRects = listOf(Rect(0, 0, w, h))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokesBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                activePointers[pointerId] = PointerStroke(
                    pointerId = pointerId,
                    downX = event.getX(index),
                    downY = event.getY(index),
                    downTimeMs = event.eventTime,
                )
            }

            MotionEvent.ACTION_MOVE -> {
                // A single MOVE event carries every pointer currently down, so each one is
                // checked. Ids without a PointerStroke, for example those lost after a cancel, are
                // skipped.
                for (i in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(i)
                    val stroke = activePointers[pointerId] ?: continue
                    val x = event.getX(i)
                    val y = event.getY(i)

                    when (stroke.classification) {
                        Classification.PENDING -> {
                            // Example: with a slop of 8 px, a finger going from (100,100) to
                            // (106,108) has distance hypot(6,8) = 10. It turns PAINTING and gets
                            // one segment from the down point straight to (106,108).
                            val distance =
                                hypot((x - stroke.downX).toDouble(), (y - stroke.downY).toDouble()).toFloat()
                            if (distance > touchSlopPx) {
                                stroke.classification = Classification.PAINTING
                                stroke.path.moveTo(stroke.downX, stroke.downY)
                                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                drawSegment(stroke.downX, stroke.downY, x, y)
                            }
                        }

                        Classification.PAINTING -> {
                            drawSegment(stroke.lastX, stroke.lastY, x, y)
                        }

                        Classification.HOLD -> {
                            // Held pointers draw nothing.
                        }
                    }

                    // Updated in every classification, including PENDING. The next PAINTING
                    // segment therefore continues from the latest sample, not from the down point.
                    stroke.lastX = x
                    stroke.lastY = y
                }
                invalidate()
            }

            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_UP -> {
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                // Removing the entry first means a lifted finger can never draw again, even if it
                // was not a tap.
                val stroke = activePointers.remove(pointerId) ?: return true

                // A tap must never have passed the slop, must happen in PAINT mode with a stamp
                // selected, and must last at most 400 ms. The stamp lands at the down position,
                // not the up position.
                if (stroke.classification == Classification.PENDING &&
                    brush.mode == DrawMode.PAINT &&
                    brush.stamp != StampShape.NONE &&
                    (event.eventTime - stroke.downTimeMs) <= TAP_MAX_DURATION_MS
                ) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    placeStamp(stroke.downX, stroke.downY)
                    invalidate()
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // Segments already drawn stay in the bitmap. Only the pointer bookkeeping is
                // dropped, so no stamp is placed afterwards.
                activePointers.clear()
            }
        }

        // Consuming every event keeps the view receiving the rest of the gesture, including later
        // POINTER_DOWN and MOVE events.
        return true
    }

    private fun drawSegment(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val canvas = strokesCanvas ?: return
        val paint = if (brush.mode == DrawMode.ERASE) erasePaint else paintPaint
        // Width is reapplied on every call, so a width change takes effect in the middle of a
        // stroke.
        if (brush.mode == DrawMode.PAINT) paint.color = brush.color
        paint.strokeWidth = brush.strokeWidthPx
        canvas.drawLine(fromX, fromY, toX, toY, paint)
    }

    private fun placeStamp(x: Float, y: Float) {
        val canvas = strokesCanvas ?: return
        // Example: the default width of 12 px gives size 26.4. A star then has outer radius 26.4
        // and inner radius 11.88, and a snowflake is stroked 7.2 px wide.
        val size = brush.strokeWidthPx * STAMP_SIZE_MULTIPLIER
        when (brush.stamp) {
            StampShape.STAR -> {
                stampPaint.color = brush.color
                canvas.drawPath(starPath(x, y, size, size * 0.45f), stampPaint)
            }
            StampShape.HEART -> {
                stampPaint.color = brush.color
                canvas.drawPath(heartPath(x, y, size), stampPaint)
            }
            StampShape.FLOWER -> {
                stampPaint.color = brush.color
                canvas.drawPath(flowerPath(x, y, size), stampPaint)
            }
            StampShape.SNOWFLAKE -> {
                stampStrokePaint.color = brush.color
                stampStrokePaint.strokeWidth = brush.strokeWidthPx * 0.6f
                canvas.drawPath(snowflakePath(x, y, size), stampStrokePaint)
            }
            StampShape.NONE -> Unit
        }
    }

    // --- Parametric stamp path generators --------------------------------

    private fun starPath(cx: Float, cy: Float, outerRadius: Float, innerRadius: Float, points: Int = 5): Path {
        val path = Path()
        // There are 2 × points vertices spaced π/points apart, alternating between outer and inner
        // radius. Five points give 10 vertices every 36°. Starting at -90° puts the first tip
        // straight up in screen coordinates, where y grows downward.
        val step = Math.PI / points
        for (i in 0 until points * 2) {
            val radius = if (i % 2 == 0) outerRadius else innerRadius
            val angle = i * step - Math.PI / 2.0
            val px = cx + (cos(angle) * radius).toFloat()
            val py = cy + (sin(angle) * radius).toFloat()
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        return path
    }

    private fun heartPath(cx: Float, cy: Float, size: Float): Path {
        val path = Path()
        val top = cy - size * 0.5f
        val bottom = cy + size * 0.75f
        // The path starts at the bottom tip, cy + 0.75·size. Two mirrored cubics meet at the top
        // notch, cy − 0.35·size.
        path.moveTo(cx, bottom)
        path.cubicTo(cx - size * 1.5f, cy - size * 0.1f, cx - size * 0.6f, top - size * 0.6f, cx, top + size * 0.15f)
        path.cubicTo(cx + size * 0.6f, top - size * 0.6f, cx + size * 1.5f, cy - size * 0.1f, cx, bottom)
        path.close()
        return path
    }

    private fun flowerPath(cx: Float, cy: Float, size: Float): Path {
        val path = Path()
        val petalRadius = size * 0.42f
        val offset = size * 0.55f
        // Five petal circles sit 72° apart, starting from the top, with centers 0.55·size out.
        // They overlap one another and the center disc. All circles share the CW direction, so
        // under the default winding fill the overlaps stay filled.
        repeat(5) { i ->
            val angle = Math.toRadians(-90.0 + i * 72.0)
            path.addCircle(
                cx + (cos(angle) * offset).toFloat(),
                cy + (sin(angle) * offset).toFloat(),
                petalRadius,
                Path.Direction.CW,
            )
        }
        path.addCircle(cx, cy, size * 0.3f, Path.Direction.CW)
        return path
    }

    private fun snowflakePath(cx: Float, cy: Float, size: Float): Path {
        val path = Path()
        // Three full diameters at 0°, 60° and 120° make six arms, each size long from the center.
        for (deg in listOf(0.0, 60.0, 120.0)) {
            val r = Math.toRadians(deg)
            val dx = cos(r).toFloat() * size
            val dy = sin(r).toFloat() * size
            path.moveTo(cx - dx, cy - dy)
            path.lineTo(cx + dx, cy + dy)
        }
        val arm = size * 0.7f
        val tipOffset = size * 0.28f
        // Each arm gets a crossbar centred 0.7·size out. The crossbar runs along the perpendicular
        // (−py, px) for 0.28·size each way, 0.56·size in total. This shape has no fill, so
        // placeStamp strokes it.
        for (deg in listOf(0.0, 60.0, 120.0, 180.0, 240.0, 300.0)) {
            val r = Math.toRadians(deg)
            val px = cos(r).toFloat()
            val py = sin(r).toFloat()
            val tipX = cx + px * arm
            val tipY = cy + py * arm
            val nx = -py * tipOffset
            val ny = px * tipOffset
            path.moveTo(tipX - nx, tipY - ny)
            path.lineTo(tipX + nx, tipY + ny)
        }
        return path
    }

    companion object {
        private const val STAMP_SIZE_MULTIPLIER = 2.2f
        private const val TAP_MAX_DURATION_MS = 400L
    }
}
