// Stand-in for com.github.tbruyelle:rxpermissions (RxPermissions 0.12), which is not served:
// the members the app calls, on the real RxJava 2. It asks Android for the permissions through a
// headless fragment and answers from the fragment's onRequestPermissionsResult.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    /** One combined Permission for all of them, once Android has answered (none if the request is cancelled). */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(Permission(true, false)) else fragment().request(missing.toTypedArray())
    }

    private fun fragment(): RxPermissionsFragment {
        val manager = activity.supportFragmentManager
        return manager.findFragmentByTag(TAG) as RxPermissionsFragment?
            ?: RxPermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
