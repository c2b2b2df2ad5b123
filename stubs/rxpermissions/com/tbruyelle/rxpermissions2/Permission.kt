// Stand-in for com.github.tbruyelle:rxpermissions (RxPermissions 0.12), which is not served:
// the members the app calls, on the real RxJava 2.
package com.tbruyelle.rxpermissions2

/** The answer for one or more permissions (combined: granted when all are, rationale when any asks for it). */
class Permission(
    @JvmField val granted: Boolean,
    @JvmField val shouldShowRequestPermissionRationale: Boolean
)
