package com.renvofen.jlcam.ui.camera.settings.preferences

/**
 * One choice of a menu item: name is the translated text shown, entry the value sent (the item's
 * index), caption the camera's untranslated caption.
 */
data class Entry(val name: String, val entry: String, val caption: String)
