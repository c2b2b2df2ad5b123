/*
 * Keeps the frame at a fixed width-to-height ratio and clips it to a rounded rectangle. Whichever
 * side arrives as EXACTLY decides the other, with width checked first, and the inner size with
 * padding taken off is handed to measureChildren as EXACTLY specs. If neither side is exact, the
 * FrameLayout measurement is used unchanged. The outline is built from the view's current size, so
 * the rounded corners follow any resize.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import kotlin.math.roundToInt

open class CardDimensionRatioFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(
        context, attrs, defStyleAttr
    ) {
    /**
     * Width divided by height; at 1f the frame stays square.
     */
    protected val dimensionRatio = 1f
    protected val cornerSize = 10f

    init {
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The corner size goes through dp before it is used as the outline radius.
                outline.setRoundRect(0, 0, view.width, view.height,this@CardDimensionRatioFrameLayout.cornerSize.dp)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        if (widthMode == MeasureSpec.EXACTLY) {
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            // Example: an exact width of 300 with ratio 1 and padding of 10 on each side gives a
            // height of 300 and an inner 280 by 280 for the children.
            val heightSize = (widthSize / dimensionRatio).roundToInt()

            val measureWidth = widthSize - paddingLeft - paddingRight
            val measureHeight = heightSize - paddingTop - paddingBottom
            // The incoming height spec is ignored here, so the derived height wins even over an
            // exact or at-most parent height.
            setMeasuredDimension(widthSize, measureHeight + paddingTop + paddingBottom)
            measureChildren(
                MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY)
            )
        } else if (heightMode == MeasureSpec.EXACTLY) {
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            // Width is not exact here, so it is derived as the height times the ratio, rounded.
            val widthSize = (heightSize * dimensionRatio).roundToInt()

            val measureWidth = widthSize - paddingLeft - paddingRight
            val measureHeight = heightSize - paddingTop - paddingBottom
            setMeasuredDimension(measureWidth + paddingLeft + paddingRight, heightSize)
            measureChildren(
                MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(
                widthMeasureSpec,
                heightMeasureSpec
            )
        }
    }
}
