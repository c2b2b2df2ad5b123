/*
 * Switches the fragment in a container by navigation item id. navigate keeps each fragment added
 * and toggles them with hide and show, while navigate2 replaces the fragment. Fragments added by
 * navigate are tagged with "TAG:id", and that prefix decides which fragments hideAll, getFragments
 * and the hidden-event forwarding touch. currentId can be saved and handed back to attach. The
 * listener runs after every switch made through navigate or navigate2.
 */
package m.mifan.ui.widget.frgament

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * 使用show()和hide()来控制Fragment，而不是replace，避免Fragment重复被销毁和创建
 *
 * 请先尝试使用[navigate2]
 */
class FragmentNavigation(
    private val fragmentManager: FragmentManager,
    private val container: Int,
    private val dispatchHiddenEvent: Boolean = true,
    private val builder: (id: Int) -> Fragment
) {

    private val TAG = this::class.java.simpleName

    private fun toTag(id: Int) = "$TAG:$id"

    /**
     * -1 means nothing has been shown yet, which is how navigate knows there is no old fragment on
     * the first call.
     */
    private var currentId: Int = -1

    fun save(outState: Bundle) {
        outState.putInt("$TAG.ID", currentId)
    }

    val currentFragment: Fragment?
        get() = fragmentManager.findFragmentByTag(toTag(currentId))

    /**
     * Adds no tag and leaves currentId as it is, so currentFragment, getFragments and save only
     * reflect fragments shown through navigate.
     */
    fun navigate2(id: Int) {
        fragmentManager.beginTransaction().replace(container, builder(id)).commit()
    }

    fun navigate(id: Int) {
        // Selecting the current id again changes nothing and does not call the listener.
        if (id == currentId) {
            return
        }

        val oldId = currentId

        currentId = id

        val tag = toTag(id)
        var target = fragmentManager.findFragmentByTag(tag)

        fragmentManager.beginTransaction().apply {
            // The target, if it already exists, is hidden here too. The show below in the same
            // transaction makes it visible again.
            hideAll(this)

            if (target == null) {
                target = builder(id)

                add(container, target!!, tag)
            } else {
                show(target!!)
            }

            // commitNow runs the transaction at once, so the lookups and the child dispatch below
            // see the new hidden states.
            commitNow()
        }

        if (dispatchHiddenEvent) {
            target?.run {
                hiddenChange(this, false)
            }

            // Looked up by tag after the commit.
            if (oldId != -1) {
                val oldTag = toTag(oldId)
                fragmentManager.findFragmentByTag(oldTag)?.run {
                    hiddenChange(this, true)
                }
            }
        }

        fragmentChangeListener?.invoke(id)
    }

    fun getFragments(): List<Fragment> {
        fragmentManager.run {
            val list = mutableListOf<Fragment>()
            fragments.forEach {
                if (it.tag?.startsWith("$TAG:") == true) {
                    list.add(it)
                }
            }

            return list
        }
    }

    private fun hiddenChange(frg: Fragment, hidden: Boolean) {
        frg.childFragmentManager.fragments.forEach {
            // Only forwards to children whose tags carry this class's prefix and that are not
            // hidden.
            if (it.tag?.startsWith("$TAG:") == true && !it.isHidden) {
                it.onHiddenChanged(hidden)
            }
        }
    }

    private var fragmentChangeListener: ((id: Int) -> Unit)? = null

    /**
     * 请尝试用[attach2]
     */
    fun attach2(
        nav: BottomNavigationView, savedInstanceState: Bundle?,
        defaultId: Int,
        fragmentChangeListener: ((id: Int) -> Unit)? = null
    ): FragmentNavigation {
        this.fragmentChangeListener = fragmentChangeListener

        // When a Bundle is passed, getInt returns 0 if save never wrote the key, so defaultId is
        // used only when the Bundle is null.
        navigate2(savedInstanceState?.getInt("$TAG.ID") ?: defaultId)
        // Returning true lets the bottom navigation mark the item as selected.
        nav.setOnNavigationItemSelectedListener {
            navigate2(it.itemId)
            true
        }

        return this
    }

    /**
     * @param nav 导航视图
     * @param savedInstanceState 需要保存状态的Bundle，如果不需要保存请传null
     * @param defaultId 初始化的时候，默认选中的导航项 id
     * @param fragmentChangeListener fragment切换的监听
     *
     * @return [FragmentNavigation]
     */
    fun attach(
        nav: BottomNavigationView, savedInstanceState: Bundle?, defaultId: Int,
        fragmentChangeListener: ((id: Int) -> Unit)? = null
    ): FragmentNavigation {
        this.fragmentChangeListener = fragmentChangeListener

        navigate(savedInstanceState?.getInt("$TAG.ID") ?: defaultId)
        nav.setOnNavigationItemSelectedListener {
            navigate(it.itemId)
            true
        }

        return this
    }

    /**
     * Only adds hide operations to the given transaction; the caller commits it.
     */
    private fun hideAll(transaction: FragmentTransaction) {
        fragmentManager.fragments.forEach {
            if (it.tag?.startsWith("$TAG:") == true) {
                transaction.hide(it)
            }
        }
    }
}
