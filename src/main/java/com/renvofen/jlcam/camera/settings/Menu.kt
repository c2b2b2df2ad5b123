package com.renvofen.jlcam.camera.settings

// a camera setting: its command, translated title and entries, and its current value
data class Menu(val cmd: String, val title: String, val entries: List<String>, val value: String)
