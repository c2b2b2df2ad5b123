/*
 * Extensions for dp conversion, an enabled flag with dimming, toasts and a press fade; each acts
 * only on the View, Context or Toast it is called on.
 */
package m.mifan.ui.widget

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment

/**
 * Uses the system display density rather than a Context's, and truncates, so 10 at density 2.75
 * gives 27.
 */
val Int.dp: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    ).toInt()

val Float.dp: Float
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this,
        Resources.getSystem().displayMetrics
    )

var View.enable: Boolean
    get() {
        return this.isEnabled
    }
    set(value) {
        // An unchanged value returns early and leaves alpha set elsewhere alone.
        if (this.isEnabled == value) return
        this.isEnabled = value
        this.alpha = if (value) 1f else 0.5f
    }

fun Context.toast(msg: Any, gravity: Int = -1, duration: Int = Toast.LENGTH_SHORT) {
    // An Int is taken as a string resource id, and a gravity of -1 keeps the default placement.
    val toast = when (msg) {
        is Int -> Toast.makeText(this, msg, duration)
        is String -> Toast.makeText(this, msg, duration)
        else -> Toast.makeText(this, msg.toString(), duration)
    }

    if (gravity != -1) {
        toast.setGravity(gravity, 0, 0)
    }

    toast.show()
}

fun Fragment.toast(msg: Any, gravity: Int = -1, duration: Int = Toast.LENGTH_SHORT) = requireContext().toast(msg, gravity, duration)

fun View.setPressEffect() {
    // Replaces any existing touch listener; returning false leaves clicks to the view.
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            else -> {
            }
        }
        false
    }
}
