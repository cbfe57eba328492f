/*
 * A lambda-friendly callback that takes one nullable value of any type.
 */
package util

fun interface ValueConsumer {
    fun accept(data: Any?)
}
