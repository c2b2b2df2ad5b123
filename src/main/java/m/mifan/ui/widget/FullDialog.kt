package m.mifan.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog without a title that fills its window and applies the system UI flags
 * (View.SYSTEM_UI_FLAG_*) given to [setSystemUIVisibility]; -1 leaves the window's own flags.
 */
open class FullDialog(context: Context, themeResId: Int = 0) : Dialog(context, themeResId) {
    private var systemUIVisibility = -1

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    fun setSystemUIVisibility(flags: Int) {
        systemUIVisibility = flags
        applySystemUIVisibility()
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        applySystemUIVisibility()
    }

    private fun applySystemUIVisibility() {
        if (systemUIVisibility != -1) window?.decorView?.systemUiVisibility = systemUIVisibility
    }
}
