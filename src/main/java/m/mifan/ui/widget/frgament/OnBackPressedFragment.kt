/*
 * A back-press callback starts disabled and is registered in onAttach. When hookBackPressed(true)
 * enables it, back presses go to onBackPressed.
 */
package m.mifan.ui.widget.frgament

import android.content.Context
import androidx.activity.OnBackPressedCallback

abstract class OnBackPressedFragment : BaseFragment() {

    private val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }

    protected fun hookBackPressed(hook: Boolean) {
        onBackPressedCallback.isEnabled = hook
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    protected open fun onBackPressed() {

    }

}
