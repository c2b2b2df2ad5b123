/*
 * Sizes the dialog window from the theme's minimum-width fraction for the current orientation,
 * worked out once in init and applied in onStart along with the gravity. Subclasses can override
 * the gravity and a fixed width; both are read only when the window is laid out, after
 * construction.
 */
package m.mifan.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.ViewGroup
import kotlin.math.roundToInt

/**
 * 自动获取主题宽度
 */
open class ThemeDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {

    /**
     * Read in fullLayout rather than in init, so a subclass override is already in effect when it
     * is used.
     */
    protected open val dialogGravity = Gravity.CENTER
    protected open val dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT

    private val layoutWidth: Int


    init {
        // Landscape reads windowMinWidthMajor and portrait reads windowMinWidthMinor, so the
        // fraction matches the screen's current orientation.
        val attrs = intArrayOf(
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                android.R.attr.windowMinWidthMajor
            } else {
                android.R.attr.windowMinWidthMinor
            }
        )

        // With base 1 the fraction is returned as is and then scaled by the screen width, so 0.9
        // on a 1080px screen gives 972. If the theme lacks the attribute, the default 0f makes
        // this 0. The attribute array is recycled right after the read.
        layoutWidth = (this.context.theme.obtainStyledAttributes(attrs)
            .run { getFraction(0, 1, 1, 0f).also { recycle() } } * context.resources.displayMetrics.widthPixels).roundToInt()
    }

    override fun onStart() {
        super.onStart()

        fullLayout()
    }

    protected open fun fullLayout() {
        val window = window ?: return

        val layoutParams = window.attributes

        layoutParams.gravity = dialogGravity

        window.attributes = layoutParams
        // Width comes from the theme fraction unless a subclass sets dialogWidth; the height wraps.
        window.setLayout(if (dialogWidth == ViewGroup.LayoutParams.WRAP_CONTENT) layoutWidth else dialogWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
