/*
 * Tests the widget library's fragment base classes and FragmentNavigation, hosted in plain
 * FragmentActivity instances. Probe logs every lifecycle and back callback, so the tests compare
 * the order of init, resume, pause and back as fragments are hidden, shown, paused and resumed.
 * PagerProbe counts view initialisations across the visibility hint, lifecycle repeats and
 * detach/attach. The navigation test records which item ids the factory built and which changes
 * were reported, then rebuilds from a saved Bundle.
 */
package m.mifan.ui.widget.frgament

import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import m.mifan.ui.widget.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** The widget library's fragment helpers. */
@RunWith(RobolectricTestRunner::class)
class FragmentHelpersTest {
    // Fragments are added into the activity's content view.
    private val container = android.R.id.content
    private fun host() = Robolectric.buildActivity(FragmentActivity::class.java)
    // commitNow runs the fragment's lifecycle before the next assertion.
    private fun FragmentActivity.add(f: Fragment) = supportFragmentManager.beginTransaction().add(container, f).commitNow()

    // Logs each callback in order, and exposes hookBackPressed and finish to the test.
    open class Probe : OnBackPressedFragment() {
        val log = mutableListOf<String>()
        // A framework layout gives the base class a view to inflate.
        override fun layout() = android.R.layout.simple_list_item_1
        override fun onViewInit() { log += "init" }
        override fun onFragmentResume() { log += "resume" }
        override fun onFragmentPause() { log += "pause" }
        override fun onBackPressed() { log += "back" }
        fun hook(on: Boolean) = hookBackPressed(on)
        fun close() = finish()
    }

    class PagerProbe : ViewPagerFragment() {
        var inits = 0
        override fun layout() = android.R.layout.simple_list_item_1
        override fun onViewInit() { inits++ }
    }

    @Test
    fun baseFragmentCallbacksAndBackHook() {
        val controller = host().setup()
        val activity = controller.get()
        val fm = activity.supportFragmentManager
        var fallback = 0
        // Counts back presses that reach the activity past the fragment.
        activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { fallback++ }
        })
        val (parent, child) = Probe() to Probe()
        activity.add(parent)
        // The child is added without a container, nested under the parent.
        parent.childFragmentManager.beginTransaction().add(child, "child").commitNow()
        assertEquals(listOf("init", "resume"), parent.log)
        fm.beginTransaction().hide(parent).commitNow()
        assertEquals("pause" to "pause", parent.log.last() to child.log.last()) // nested fragments follow
        controller.pause()
        assertEquals(3, parent.log.size) // hidden: no second pause
        controller.resume()
        fm.beginTransaction().show(parent).commitNow()
        // After show, resume arrives once, which gives four entries.
        assertEquals(listOf("init", "resume", "pause", "resume"), parent.log)

        // With the hook on, the back press reaches the fragment's onBackPressed instead of the
        // fallback.
        parent.hook(true)
        activity.onBackPressed()
        parent.hook(false)
        activity.onBackPressed() // goes past the fragment
        // The fragment logged exactly one back, and the fallback got the other press.
        assertEquals("back" to 1, parent.log.last() to fallback)
        parent.close() // nothing on the back stack: the activity finishes
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewPagerFragmentInitsOnceEachViewWhenVisible() {
        // create().start() stops before resume.
        val controller = host().create().start()
        val f = PagerProbe().also { controller.get().add(it) }
        assertEquals(0, f.inits) // view made but not yet visible
        // The deprecated visibility hint is what triggers the first init.
        @Suppress("DEPRECATION") f.setUserVisibleHint(true)
        assertEquals(1, f.inits)
        // Pausing and resuming the same view does not run init again.
        controller.resume().pause().resume()
        assertEquals(1, f.inits)
        // a view made again (the page detached and attached) is initialised again
        val fm = controller.get().supportFragmentManager
        fm.beginTransaction().detach(f).commitNow()
        fm.beginTransaction().attach(f).commitNow()
        assertEquals(2, f.inits)
    }

    @Test
    fun navigationShowsOneFragmentPerItemAndRestores() {
        val activity = host().setup().get()
        val fm = activity.supportFragmentManager
        // Builds a fresh bar with items 1 and 2, themed with the library's AppTheme for the
        // Material view.
        fun bottom() = BottomNavigationView(ContextThemeWrapper(activity, R.style.AppTheme)).apply {
            menu.add(0, 1, 0, "One")
            menu.add(0, 2, 0, "Two")
        }
        val (built, changes) = mutableListOf<Int>() to mutableListOf<Int>()
        val bar = bottom()
        // The factory records each item id it builds for. attach shows item 1 and reports each
        // change.
        val nav = FragmentNavigation(fm, container) { built += it; Probe() }.attach(bar, null, 1) { changes += it }
        val one = nav.currentFragment!!
        bar.selectedItemId = 2
        // Switching hides the previous fragment rather than removing it.
        assertTrue(one.isHidden && !nav.currentFragment!!.isHidden)
        bar.selectedItemId = 1
        nav.navigate(1) // reselecting does nothing
        // Back on item 1, the first fragment is reused, so only two fragments exist.
        assertTrue(one === nav.currentFragment && !one.isHidden && nav.getFragments().size == 2)
        // The factory ran once per item. The changes include the return to 1, and navigate(1)
        // added nothing.
        assertEquals(listOf(1, 2) to listOf(1, 2, 1), built to changes)

        val state = Bundle().also { nav.save(it) }
        // Although the restored navigation is given 2, the saved current item 1 wins, and the
        // fragments still in fm are reused without building new ones.
        val restored = FragmentNavigation(fm, container) { built += it; Probe() }.attach(bottom(), state, 2)
        assertTrue(one === restored.currentFragment && built == listOf(1, 2))
    }
}
