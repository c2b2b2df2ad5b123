package com.renvofen.jlcam.camera

// sizes reported by the camera are in 512-byte blocks
data class SDCardInfo(private val TotalSize: Long, private val FreeSize: Long, private val Result: Int = -1) {
  fun getUsedSize(): Long = totalSize - freeSize

  /**
   * Blocks become bytes, so 4 becomes 2048. Zero or negative values report 0.
   */
  val totalSize: Long
    get() = if (TotalSize > 0) TotalSize * 512 else 0

  val freeSize: Long
    get() = if (FreeSize > 0) FreeSize * 512 else 0

  fun getResult(): Int = Result
}
