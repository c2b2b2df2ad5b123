/*
 * Draws a horizontal bar as two rounded rectangles: the full view in the background color, then a
 * strip from the left edge whose width is the current fraction of the view width. progress is
 * stored only when it does not exceed max, and each accepted value recomputes percent and redraws.
 * Colors, max, progress and corner radius come from XML attributes and can be changed later
 * through setters that redraw. When the view is disabled, the filled part uses a fixed grey.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SimpleHorizontalProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()

    private var color= 0xFFFFFFFF.toInt()
    private var colorProgress = 0xFF000000.toInt()
    private var colorDisable= 0xFF888888.toInt()

    var max = 100
    var progress: Int = 0
        set(value) {
            // Values above max are dropped and leave progress and percent unchanged; values below
            // zero are not checked.
            if (value <= max) {
                field = value
                // Example: progress 25 with max 200 gives 0.125.
                percent = field/max.toFloat()
                invalidate()
            }
        }
    /**
     * Only the progress setter updates this, so assigning max later does not rescale the bar until
     * progress is set again.
     */
    var percent: Float = 0f
        private set

    private var cornerRadius = 0f

    init {
        paint.isAntiAlias = true

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.SimpleHorizontalProgress, defStyleAttr, 0)

        color = array.getColor(R.styleable.SimpleHorizontalProgress_android_color, color)
        colorProgress = array.getColor(R.styleable.SimpleHorizontalProgress_colorProgress, colorProgress)

        // max is read before progress so the progress setter checks against and divides by the XML
        // max.
        max = array.getInteger(R.styleable.SimpleHorizontalProgress_android_max, max)
        progress = array.getInteger(R.styleable.SimpleHorizontalProgress_android_progress, progress)
        cornerRadius = array.getDimension(R.styleable.SimpleHorizontalProgress_cornerRadius, cornerRadius)
        array.recycle()
    }

    fun setCornerRadius(cornerRadius: Float) {
        this.cornerRadius = cornerRadius
        invalidate()
    }

    fun setColor(color: Int, colorProgress: Int) {
        this.color = color
        this.colorProgress = colorProgress
        invalidate()
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    fun setColorProgress(colorProgress: Int) {
        this.colorProgress = colorProgress
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        drawProgress(canvas)
    }

    private fun drawProgress(canvas: Canvas) {
        paint.color = color
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, paint)
        paint.color = if (isEnabled) colorProgress else colorDisable
        // Example: width 400 and percent 0.25 fill from 0 to 100 px, drawn over the background.
        canvas.drawRoundRect(0f, 0f, width*percent, height.toFloat(), cornerRadius, cornerRadius, paint)
    }
}
