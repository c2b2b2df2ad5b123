/*
 * Derives one side of the frame from the other using a ratio string such as "H,16:9" or "W,4:3".
 * The string is read from layout_constraintDimensionRatio at construction or set later through
 * updateDimensionRatio. The parsed side and factor are kept in two fields that onMeasure reads,
 * and every update requests a new layout. Only the size of the derived side's spec is replaced;
 * its mode and the other spec pass through to FrameLayout.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 按 "H,16:9" 形式的比例，由一边的尺寸计算另一边的尺寸
 */
open class DimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Which side is computed from the other; SIDE_NONE leaves measuring to FrameLayout.
     */
    private var dimensionRatioSide = SIDE_NONE
    /**
     * Factor that turns the known side's size into the derived side's size.
     */
    private var dimensionRatio = 1f

    init {
        context.obtainStyledAttributes(
            attrs, R.styleable.DimensionRatioFrameLayout, defStyleAttr, 0
        ).let {
            updateDimensionRatio(it.getString(R.styleable.DimensionRatioFrameLayout_layout_constraintDimensionRatio))
            it.recycle()
        }
    }


    fun updateDimensionRatio(text: String?) {
        // Null or empty resets to no derived side and a factor of 1.
        if (text.isNullOrEmpty()) {
            dimensionRatioSide = SIDE_NONE
            dimensionRatio = 1f
        } else {
            // Only the first character picks the side; any other letter gives SIDE_NONE, yet the
            // ratio below is still parsed.
            dimensionRatioSide = when (text.substring(0, 1)) {
                "H" -> SIDE_HEIGHT
                "W" -> SIDE_WIDTH
                else -> SIDE_NONE
            }

            val index = text.indexOf(':')
            if (index > 0) {
                // If parsing fails, the factor set earlier is kept while the side has already been
                // updated.
                try {
                    // The numbers start after a two-character prefix such as "H,". For "H,16:9", w
                    // is 16 and h is 9, so the height factor is 9/16 = 0.5625; for "W,16:9" it is
                    // 16/9.
                    val w = text.substring(2, index).toFloat()
                    val h = text.substring(index + 1).toFloat()
                    dimensionRatio =
                        if (dimensionRatioSide == SIDE_HEIGHT) abs(h / w) else abs(w / h)
                } catch (e: Exception) {
                }
            }
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (dimensionRatioSide) {
            SIDE_HEIGHT -> {
                val widthSize = MeasureSpec.getSize(widthMeasureSpec)
                val heightMode = MeasureSpec.getMode(heightMeasureSpec)

                // Example: with "H,16:9", a width of 320 gives a height of 320 × 0.5625 = 180.
                val heightSize = (widthSize * dimensionRatio).roundToInt()
                // The incoming modes are kept, so the derived height is exact only when the height
                // spec was already EXACTLY. FrameLayout takes the padding off for the children.
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        heightSize, heightMode
                    )
                )
            }
            SIDE_WIDTH -> {
                val heightSize = MeasureSpec.getSize(heightMeasureSpec)
                val widthMode = MeasureSpec.getMode(widthMeasureSpec)

                // Example: with "W,4:3" the factor is 4/3, so a height of 300 gives a width of
                // 400.
                val widthSize = (heightSize * dimensionRatio).roundToInt()
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                    heightMeasureSpec
                )
            }
            else -> {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    companion object {
        private const val SIDE_NONE = 0
        private const val SIDE_HEIGHT = 1
        private const val SIDE_WIDTH = 2
    }
}
