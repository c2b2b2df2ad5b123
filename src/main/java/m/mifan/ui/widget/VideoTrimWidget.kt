/*
 * Draws a trimming strip with two handle bars, a mask over the area outside them, a stroked frame
 * between them and a thin progress line. Touches either drag one handle or slide both together by
 * changing the two RectF fields in place. onDraw reads those same rects, and each drag step
 * reports the new position as a fraction through Event. The handles are placed once in layout, so
 * touches only make sense after a layout pass. A single Paint is shared and set up again before
 * each shape.
 */
package m.mifan.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class VideoTrimWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives leftOffset or rightOffset, which run from 0 to 1 across the reachable track.
     */
    interface Event {
        fun onDragLeftEvent(value: Float)
        fun onDragRightEvent(value: Float)
    }

    private val paint = Paint()
    private val path = Path()

    private val touchBarColor: Int

    private val maskColor: Int

    private val seekBarColor: Int

    private val seekBarWidth: Float

    private val seekBarCornerSize: Float

    private val touchBarWidth: Float

    private val leftTouchBarRect = RectF()
    private val rightTouchBarRect = RectF()

    private val strokeWidth: Float

    private val roundSize = 3f.dp
    /**
     * Eight radii in x/y pairs, clockwise from top-left, so the left bar rounds only its outer
     * left corners and the right bar only its right ones.
     */
    private var leftRoundRectF = floatArrayOf(roundSize, roundSize, 0f, 0f, 0f, 0f, roundSize, roundSize)
    private var rightRoundRectF = floatArrayOf(0f, 0f, roundSize, roundSize, roundSize, roundSize, 0f, 0f)

    /**
     * Points at the bar being dragged, so editing it moves that bar; null when no single handle is
     * held.
     */
    private var focusRect: RectF? = null
    /**
     * Distance from the finger to the grabbed rect's left edge, so the rect keeps its grip point
     * instead of jumping to the finger.
     */
    private var offset: Float = 0f
    /**
     * Clamp range for the focused handle's left edge, set at ACTION_DOWN.
     */
    private var minX: Float = 0f
    private var maxX: Float = 0f
    private var moveSelectedRect = false
    /**
     * Gap between the handles, fixed at ACTION_DOWN so sliding keeps the selection width.
     */
    private var moveSelectedRectWidth = 0f

    var dragEvent: Event? = null

    private var progress = 0f

    init {

        /* 默认 touchBarColor*/
        val defaultColor = context.getAttrColor(R.attr.colorPrimary)

        // Each attribute falls back to the default shown, and all of them are read before recycle
        // because the array can't be used afterwards.
        val array: TypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.VideoTrimWidget,
            defStyleAttr,
            0
        )
        touchBarColor = array.getColor(R.styleable.VideoTrimWidget_touchBarColor, defaultColor)
        maskColor = array.getColor(R.styleable.VideoTrimWidget_maskColor, Color.parseColor("#50ffffff"))
        seekBarColor = array.getColor(R.styleable.VideoTrimWidget_seekBarColor, defaultColor)
        seekBarWidth = array.getDimension(R.styleable.VideoTrimWidget_seekBarWidth, 1f.dp)
        seekBarCornerSize = array.getDimension(R.styleable.VideoTrimWidget_seekBarCornerSize, 5f.dp)
        touchBarWidth = array.getDimension(R.styleable.VideoTrimWidget_touchBarWidth, 10f.dp)
        strokeWidth =  array.getDimension(R.styleable.VideoTrimWidget_strokeWidth, 5f.dp)
        array.recycle()

        paint.isAntiAlias = true
        paint.color = touchBarColor

    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        // The bars are placed only while still empty, so later layout passes keep positions the
        // user has dragged. They are in this view's coordinates (its own width and height), not
        // the parent's l, t, r and b.
        if (leftTouchBarRect.isEmpty) {
            leftTouchBarRect.set(0f, 0f, touchBarWidth, height.toFloat())
        }
        if (rightTouchBarRect.isEmpty) {
            rightTouchBarRect.set(width - touchBarWidth, 0f, width.toFloat(), height.toFloat())
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Outside the handles, the mask covers the bars' area too, and the bars are painted over
        // it afterwards.
        paint.color = maskColor
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, leftTouchBarRect.right, height.toFloat(), paint)
        canvas.drawRect(rightTouchBarRect.left, 0f, width.toFloat(), height.toFloat(), paint)

        paint.color = touchBarColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        // 画框
        canvas.drawRect(leftTouchBarRect.right, 0f, rightTouchBarRect.left, rightTouchBarRect.bottom, paint)

        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        // 画两个圆角矩形
        path.reset()
        path.addRoundRect(leftTouchBarRect, leftRoundRectF, Path.Direction.CCW)
        path.addRoundRect(rightTouchBarRect, rightRoundRectF, Path.Direction.CCW)
        canvas.drawPath(path, paint)

        // The progress line is hidden while a handle or the whole selection is being dragged.
        if (focusRect != null || moveSelectedRect) return
        // Subtracting seekBarWidth makes the line end flush with the right handle at 100; for a
        // gap from 30 to 970 and width 3, maxWidth is 937 and progress 50 puts x at 498.5.
        val maxWidth = rightTouchBarRect.left - leftTouchBarRect.right - seekBarWidth
        val x = leftTouchBarRect.right + ((progress / 100f) * maxWidth)
        paint.color = seekBarColor
        canvas.drawRoundRect(x, 0f, x + seekBarWidth, height.toFloat(), seekBarCornerSize, seekBarCornerSize, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // A touch slides the whole selection only when it is more than one bar width inside
            // both handles; with bars at 0..30 and 970..1000 that means x between 60 and 940.
            MotionEvent.ACTION_DOWN -> {
                // 判断是否需要移动选择框
                moveSelectedRect = event.x > leftTouchBarRect.right + leftTouchBarRect.width() &&
                        event.x < rightTouchBarRect.left - rightTouchBarRect.width()

                // 不需要移动 测试触摸
                if (!moveSelectedRect) {
                    // Otherwise a handle is caught within 50 px of its left edge, and the left one
                    // is checked first. The limits keep it inside the view and at least roundSize
                    // clear of the other handle.
                    if (abs(leftTouchBarRect.left - event.x) <= 50f) {
                        minX = 0f
                        maxX = rightTouchBarRect.left - touchBarWidth - roundSize
                        focusRect = leftTouchBarRect
                    } else if (abs(rightTouchBarRect.left - event.x) <= 50f) {
                        minX = leftTouchBarRect.right + roundSize
                        maxX = width - touchBarWidth
                        focusRect = rightTouchBarRect
                    } else {
                        // A touch near neither handle leaves focusRect null, so later moves change
                        // nothing.
                        focusRect = null
                    }

                    if (focusRect != null) {
                        offset = event.x - focusRect!!.left
                    }
                } else {
                    focusRect = null
                    moveSelectedRectWidth = rightTouchBarRect.left - leftTouchBarRect.right
                    // When sliding, offset is measured from the left bar, which leads the move.
                    offset = event.x - leftTouchBarRect.left
                }

            }
            MotionEvent.ACTION_MOVE -> {
                // Inside apply, left and right belong to the rect, while offset and invalidate
                // belong to the widget.
                focusRect?.apply {
                    left = (event.x - offset).coerceAtLeast(minX).coerceAtMost(maxX)
                    right = left + touchBarWidth

                    // Recomputing offset after clamping lets a handle held at a limit follow the
                    // finger again as soon as the finger reverses.
                    offset = event.x - left
                    invalidate()
                    dispatchDragEvent(this)
                }

                if (moveSelectedRect) {
                    // The left bar is clamped so that both bars and the saved gap stay inside the
                    // view, and the right bar is then placed that gap away. Only the left event is
                    // reported.
                    leftTouchBarRect.left = (event.x - offset).coerceAtLeast(0f).coerceAtMost(width - moveSelectedRectWidth - touchBarWidth * 2)
                    leftTouchBarRect.right = leftTouchBarRect.left + touchBarWidth
                    rightTouchBarRect.left = (leftTouchBarRect.right + moveSelectedRectWidth)
                            .coerceAtLeast(leftTouchBarRect.right).coerceAtMost(width - rightTouchBarRect.width())
                    rightTouchBarRect.right = rightTouchBarRect.left + touchBarWidth
                    invalidate()
                    dispatchDragEvent(leftTouchBarRect)
                }

            }
            // Clearing the drag state brings the progress line back on the next draw.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                focusRect = null
                offset = 0f
                moveSelectedRect = false
                invalidate()
            }
        }

        // Returning true claims the gesture, so later MOVE and UP events arrive here.
        return true
    }

    private fun dispatchDragEvent(rect: RectF) {
        // Only the right bar's rect reports a right event; any other rect is reported as left.
        if (rect == rightTouchBarRect) {
            dragEvent?.onDragRightEvent(rightOffset)
        } else {
            dragEvent?.onDragLeftEvent(leftOffset)
        }

    }

    /**
     * With width 1000, touchBarWidth 30 and roundSize 9, the divisor is 931: left at 0 gives 0,
     * and left at its maxX of 931 (right bar at 970) gives 1.
     */
    val leftOffset: Float
        get() {
            return (leftTouchBarRect.left / (width - roundSize - touchBarWidth * 2))
        }

    /**
     * Subtracting one bar width and roundSize maps the right bar's lowest reachable left, 39 with
     * the left bar at 0, to 0, and its left at 970 to 1.
     */
    val rightOffset: Float
        get() {
            return ((rightTouchBarRect.left - touchBarWidth - roundSize) / (width - roundSize - touchBarWidth * 2))
        }
}
