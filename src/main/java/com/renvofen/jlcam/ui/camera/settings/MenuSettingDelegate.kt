package com.renvofen.jlcam.ui.camera.settings

import com.renvofen.jlcam.camera.settings.Menu

/**
 * The types through which a settings menu reports the properties it changed.
 */
class MenuSettingDelegate {

    /** One changed setting: its get cmd and the value now set. */
    data class Property(val key: String, val value: String)

    interface MenuSettingDelegateCallback {
        fun onMenuSettingDelegateCallback(menu: Menu, property: Array<Property>)
    }
}
