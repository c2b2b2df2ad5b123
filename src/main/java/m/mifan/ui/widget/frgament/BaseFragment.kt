/*
 * Inflates layout() and calls onViewInit once the view exists. It turns two flags into
 * onFragmentResume and onFragmentPause calls. isActivityVisible follows onResume and onPause, and
 * isFragmentVisible follows onHiddenChanged. A hide or show is also forwarded to child
 * BaseFragments that are not hidden themselves.
 */
package m.mifan.ui.widget.frgament

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

// todo 考虑不显示的情况
abstract class BaseFragment : Fragment() {

    var isActivityVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onViewInit()
    }


    /**
     * If fragmentManager is null, the comparison is false and the safe call to popBackStack does
     * nothing.
     */
    protected fun finish() {
        if (fragmentManager?.backStackEntryCount == 0) {
            activity?.finish()
        } else {
            fragmentManager?.popBackStack()
        }
    }

    protected fun <T : View> findViewById(id: Int): T {
        // view!! throws if this is called before onCreateView or after the view is destroyed.
        return view!!.findViewById(id)
    }

    abstract fun layout(): Int

    protected open fun onViewInit() {}

    /**
     * Fragment 对用户可见时调用:
     * 未隐藏时随[onResume]调用;
     * 或在 Activity 可见时,通过[androidx.fragment.app.FragmentTransaction.show]等方式由隐藏变为显示时调用
     */
    protected open fun onFragmentResume() {

    }

    var isFragmentVisible = true

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        isFragmentVisible = !hidden

        dispatcherHiddenChanged(hidden)

        // While the activity is paused, a hide or show only updates isFragmentVisible. The next
        // onResume or onPause then acts on that flag.
        if (isActivityVisible) {
            if (hidden) {
                onFragmentPause()
            } else {
                onFragmentResume()
            }
        }
    }

    /**
     * Each child handles the call through its own onHiddenChanged, so the event travels down the
     * whole tree. Children that hid themselves are skipped and keep their own state.
     */
    private fun dispatcherHiddenChanged(hidden: Boolean) {
        for (fragment in childFragmentManager.fragments) {
            if (fragment is BaseFragment && !fragment.isHidden) {
                fragment.onHiddenChanged(hidden)
            }
        }
    }

    /**
     * Fragment 对用户不可见时调用:
     * 未隐藏时随[onPause]调用;
     * 或在 Activity 可见时,通过[androidx.fragment.app.FragmentTransaction.hide]等方式被隐藏时调用
     */
    protected open fun onFragmentPause() {

    }

    override fun onResume() {
        super.onResume()

        isActivityVisible = true
        // A hidden fragment gets no resume or pause from the activity lifecycle.
        if (isFragmentVisible) {
            onFragmentResume()
        }
    }

    override fun onPause() {
        super.onPause()

        isActivityVisible = false
        if (isFragmentVisible) {
            onFragmentPause()
        }
    }
}
