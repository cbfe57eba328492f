package util

object Checks {
    @JvmStatic
    fun checkState(message: String, condition: Boolean) {
        check(condition) { message }
    }
}

fun interface ValueConsumer {
    fun accept(data: Any?)
}
