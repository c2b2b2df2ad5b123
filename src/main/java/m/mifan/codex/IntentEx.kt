/*
 * Starts an activity of the given class from an Activity or a Fragment. The block overloads run
 * the lambda on the new Intent, for example to add extras, before starting it. The Fragment
 * versions throw unless the fragment is attached.
 */
package m.mifan.codex

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

fun Activity.openActivity(activity: Class<out Activity>,block:Intent.()-> Unit) {
    Intent(this,activity).also {
        block(it)
        startActivity(it)
    }
}

fun Fragment.openActivity(activity: Class<out Activity>,block:Intent.()-> Unit) {
    Intent(requireContext(),activity).also {
        block(it)
        startActivity(it)
    }
}


fun Activity.openActivity(activity: Class<out Activity>) {
    val intent = Intent(this, activity)
    startActivity(intent)
}

fun Fragment.openActivity(activity: Class<out Activity>) {
    val intent = Intent(this.requireContext(), activity)
    startActivity(intent)
}
