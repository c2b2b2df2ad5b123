package m.mifan.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class RecStateTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }
    private val size = 8f.dp

    init {
        // The left padding grows by 4 * size (32dp) to leave room for the dot.
        setPadding(
            paddingLeft + (4 * size).toInt(), paddingTop, paddingRight, paddingBottom
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = height / 2f
        // A dot of radius 8dp, vertically centred, inside the room that init adds: x at the left
        // padding the view had before init plus half the view height, left of the text.
        canvas.drawCircle(paddingLeft - 4 * size + half, half, size, paint)
    }
}
