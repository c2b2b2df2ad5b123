/*
 * Maps the camera's menu JSON through Gson. If the description or its menu list is absent, menus
 * is empty rather than null.
 */
package com.renvofen.jlcam.camera.settings.parser

import com.google.gson.annotations.SerializedName

// Setup?GetMenuJson: the "Menu" entries of "Menu Description"
data class MenuList(@SerializedName("Menu Description") val description: Description? = null) {
  val menus: List<Item>
    get() = description?.menu ?: emptyList()

  data class Description(@SerializedName("Menu") val menu: List<Item>? = null)

  /**
   * An item may nest further items under "item", so the menu forms a tree of captions and
   * commands.
   */
  data class Item(
    @SerializedName("Caption") val caption: String? = null,
    @SerializedName("Caption Trans Idx") val transIdx: Int = 0,
    @SerializedName("get cmd") val cmd: String? = null,
    @SerializedName("item") val items: List<Item>? = null
  )
}
