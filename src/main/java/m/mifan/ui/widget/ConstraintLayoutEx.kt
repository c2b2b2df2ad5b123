/*
 * Swaps a ConstraintLayout's constraints, either from another layout resource or from a
 * ConstraintSet captured earlier with cloneConstraintSet. The listed views keep the visibility
 * they had before the swap.
 */
package m.mifan.ui.widget

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

fun ConstraintLayout.cloneConstraintSet() = ConstraintSet().also { it.clone(this) }

// applyTo 会重置可见性，这里恢复传入 View 原来的可见性
private fun ConstraintSet.applyTox(layout: ConstraintLayout, visibleViews: Array<out View>) {
    // Keyed by id, so views that share an id all get the visibility of the last one in the array.
    val visibleStates = visibleViews.associate { it.id to it.visibility }
    applyTo(layout)
    visibleViews.forEach { view -> visibleStates[view.id]?.let { view.visibility = it } }
}


fun ConstraintLayout.updateLayoutParams(newLayout: Int, vararg visibleViews: View) {
    ConstraintSet().also { it.clone(context, newLayout); it.applyTox(this, visibleViews) }
}

fun ConstraintLayout.updateLayoutParams(newLayout: ConstraintSet?, vararg visibleViews: View) {
    // A null set leaves the layout untouched.
    newLayout?.applyTox(this, visibleViews)
}
