package m.mifan.ui.widget.frgament

import android.os.Bundle
import android.view.View

/**
 * 解决 ViewPager 嵌套 Fragment 重复初始化的情况
 */
abstract class ViewPagerFragment : BaseFragment() {

    protected open var isVisibleToUser = false
    /**
     * This flips to false once per view, so onViewInit runs at most once for each view made.
     */
    protected open var firstInit = true

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        callViewInit()
    }

    override fun onResume() {
        super.onResume()

        isVisibleToUser = true
        callViewInit()
    }

    override fun onPause() {
        super.onPause()

        // Cleared so a later visibility hint decides visibility again.
        isVisibleToUser = false
    }

    // 不调用 super，onViewInit 只在可见时由 callViewInit 触发一次
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view is set here, so init runs now only if the fragment is already visible.
        // Otherwise it runs on the next hint or onResume.
        callViewInit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view the pager makes for this page is initialised again.
        firstInit = true
    }

    private fun callViewInit() {
        if (view != null && firstInit && isVisibleToUser) {
            firstInit = false
            onViewInit()
        }
    }


}
