/*
 * Inflates a toolbar layout into itself and fills it from XML attributes, with
 * Widget_SimpleToolbarStyle as the default style: title text and color, a navigation icon, an
 * optional action icon and icon paddings. The child views are reached through Kotlin synthetic
 * properties bound to the inflated layout, so inflation must happen before any of them is used.
 * The public methods pass click listeners, title text and visibility or enabled state on to those
 * children.
 */
package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.view_simple_toolbar.view.*

class SimpleToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot=true adds the layout's views under this FrameLayout, where the synthetic
        // view properties look them up.
        LayoutInflater.from(context).inflate(R.layout.view_simple_toolbar, this, true)

        val array = context.obtainStyledAttributes(attrs, R.styleable.SimpleToolbar, defStyleAttr, R.style.Widget_SimpleToolbarStyle)

        viewTextTitle.text = array.getString(R.styleable.SimpleToolbar_title)
        // With no attribute the fallback -1 is opaque white as an ARGB int.
        viewTextTitle.setTextColor(array.getColor(R.styleable.SimpleToolbar_titleTextColor, -1))
        if (array.hasValue(R.styleable.SimpleToolbar_navIcon))
            viewActionReturn.setImageDrawable(array.getDrawable(R.styleable.SimpleToolbar_navIcon))

        // The action view is shown only when an icon is given; otherwise it keeps the visibility
        // set in the layout.
        if (array.hasValue(R.styleable.SimpleToolbar_actionIcon)) {
            viewAction1.visibility = View.VISIBLE
            viewAction1.setImageDrawable(array.getDrawable(R.styleable.SimpleToolbar_actionIcon))
        }

        if (array.hasValue(R.styleable.SimpleToolbar_navIconPadding)) {
            // Padding is applied only when the attribute is present, and the same value goes on
            // all four sides.
            val padding = array.getDimensionPixelSize(R.styleable.SimpleToolbar_navIconPadding, 5.dp)
            viewActionReturn.setPadding(padding, padding, padding, padding)
        }

        if (array.hasValue(R.styleable.SimpleToolbar_actionIconPadding)) {
            val padding = array.getDimensionPixelSize(R.styleable.SimpleToolbar_actionIconPadding, 5.dp)
            viewAction1.setPadding(padding, padding, padding, padding)
        }

        array.recycle()
    }

    fun setNavigationOnClickListener(listener: OnClickListener) {
        viewActionReturn.setOnClickListener(listener)
    }

    // The lambda becomes the view's OnClickListener; each call replaces the one before.
    fun setAction1OnClickListener(listener: (View) -> Unit) {
        viewAction1.setOnClickListener(listener)
    }

    fun setNavigationOnClickListener(listener: (View) -> Unit) {
        viewActionReturn.setOnClickListener(listener)
    }

    fun setTitle(title: String) {
        viewTextTitle.text = title
    }

    fun setTitle(title: Int) {
        viewTextTitle.setText(title)
    }

    // GONE takes the title out of layout rather than leaving an empty gap.
    fun setTitleViewVisible(visible: Boolean) {
        viewTextTitle.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setActionViewVisible(visible: Boolean) {
        viewAction1.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setActionViewEnable(enable: Boolean) {
        viewAction1.enable = enable
    }
}
