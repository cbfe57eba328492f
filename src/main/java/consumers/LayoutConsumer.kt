/*
 * A lambda-friendly callback that receives one non-null value per call.
 */
package consumers

fun interface LayoutConsumer {
    fun accept(value: Any)
}
