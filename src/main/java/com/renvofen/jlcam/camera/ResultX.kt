/*
 * An outcome: either its data or the throwable it failed with.
 */
package com.renvofen.jlcam.camera

sealed class ResultX<out T> {
  data class Success<out T>(val data: T) : ResultX<T>()
  data class Fail(val throwable: Throwable) : ResultX<Nothing>()
}
