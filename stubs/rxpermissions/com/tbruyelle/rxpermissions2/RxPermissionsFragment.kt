// Stand-in for com.github.tbruyelle:rxpermissions (RxPermissions 0.12), which is not served:
// the headless fragment that makes the request and receives Android's answer.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissionsFragment : Fragment() {
    private val pending = HashMap<Int, PublishSubject<Permission>>()
    private var nextRequestCode = 1

    fun request(permissions: Array<String>): Observable<Permission> {
        val subject = PublishSubject.create<Permission>()
        val requestCode = nextRequestCode
        nextRequestCode = nextRequestCode % 0xffff + 1
        pending[requestCode] = subject
        @Suppress("DEPRECATION")
        requestPermissions(permissions, requestCode)
        return subject
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val subject = pending.remove(requestCode) ?: return
        // An empty answer means Android cancelled the request: nothing to report.
        if (permissions.isNotEmpty()) {
            subject.onNext(Permission(
                grantResults.all { it == PackageManager.PERMISSION_GRANTED },
                permissions.any { shouldShowRequestPermissionRationale(it) }))
        }
        subject.onComplete()
    }
}
