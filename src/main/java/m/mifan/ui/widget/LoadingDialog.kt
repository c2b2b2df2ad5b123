/*
 * Shows a non-cancelable, transparent full dialog that holds only a spinner; invoke(true) shows it
 * and invoke(false) hides it. The dialog is built on the first show and then reused, and
 * systemUIVisibility is applied again on every show.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.widget.ProgressBar

class LoadingDialog(private val themeContext: Context) {
    var systemUIVisibility = -1
    private var dialog: FullDialog? = null

    operator fun invoke(work: Boolean) {
        if (work) show() else hide()
    }

    fun show() {
        if (dialog == null) {
            dialog = FullDialog(themeContext).apply {
                window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                setContentView(ProgressBar(themeContext))
                setCancelable(false)
            }
        }

        dialog!!.run {
            setSystemUIVisibility(this@LoadingDialog.systemUIVisibility)
            // Shown only when not already visible, so repeated show calls are harmless.
            if (!isShowing) show()
        }
    }

    fun hide() {
        // Does nothing before the first show.
        dialog?.cancel()
    }
}
