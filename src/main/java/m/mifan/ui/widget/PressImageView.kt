/*
 * Dims the image to half opacity while pressed and restores full opacity on release or cancel,
 * giving touch feedback without a selector. A disabled view is left unchanged.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

open class PressImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatImageView(
        context, attrs, defStyleAttr
    ) {
    init {
        // Being clickable lets the view receive the whole gesture, including the up event that
        // restores the alpha.
        isClickable = true
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (!isEnabled) return false
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1.0f
                }
                // Returning false lets onTouchEvent still run, so click handling keeps working.
                return false
            }
        })
    }

}
