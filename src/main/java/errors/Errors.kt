/*
 * An error callback that takes an integer code, and the code it gets when location is disabled.
 */
package errors

fun interface ErrorCallback {
    fun onError(code: Int)
}

object ErrorCodes {
    const val locationServicesDisabled = 1
}
