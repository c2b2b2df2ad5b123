/*
 * Shortcuts that read colors and strings from the resources of an Activity, Fragment or View. It
 * also adds a lookup that resolves a color attribute against the context's current theme.
 */
package m.mifan.ui.widget

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

fun Activity.color(@ColorRes colorRes: Int): Int {
    return resources.getColor(colorRes)
}

fun Fragment.color(@ColorRes colorRes: Int): Int {
    return resources.getColor(colorRes)
}

fun View.color(@ColorRes colorRes: Int): Int {
    return resources.getColor(colorRes)
}

fun Activity.text(@StringRes strRes: Int): String {
    return resources.getString(strRes)
}

fun Fragment.text(@StringRes strRes: Int): String {
    return resources.getString(strRes)
}

fun View.text(@StringRes strRes: Int): String {
    return resources.getString(strRes)
}

/**
 * Resolves the attribute into a one-entry typed array, returns 0 when it holds no color, and
 * recycles the array after reading.
 */
@ColorInt fun Context.getAttrColor(@AttrRes attr: Int): Int = theme.obtainStyledAttributes(intArrayOf(attr)).run {
    getColor(0, 0).also { recycle() }
}
