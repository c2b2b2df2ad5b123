/*
 * Implements Checkable on an image view by keeping the checked state in the view's selected flag
 * and, when both icon attributes are given, swapping between the on and off drawables.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

class SwitchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr), Checkable {

    private val iconOnResId: Int
    private val iconOffResId: Int

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SwitchImageView, defStyleAttr, 0)

        // -1 marks a missing attribute; setChecked swaps images only when both ids are positive.
        iconOnResId = array.getResourceId(R.styleable.SwitchImageView_iconOn, -1)
        iconOffResId = array.getResourceId(R.styleable.SwitchImageView_iconOff, -1)

        // Runs after both ids are assigned, so setChecked can already use them.
        this.isChecked = array.getBoolean(R.styleable.SwitchImageView_android_checked, false)

        array.recycle()
    }

    override fun isChecked(): Boolean {
        // Because the state lives in isSelected, calling setSelected directly changes the checked
        // state without swapping the icon.
        return isSelected
    }

    override fun toggle() {
        isChecked = !isChecked
    }

    override fun setChecked(checked: Boolean) {
        isSelected = checked

        if (iconOnResId > 0 && iconOffResId > 0) {
            setImageResource(if (checked) iconOnResId else iconOffResId)
        }
    }
}
