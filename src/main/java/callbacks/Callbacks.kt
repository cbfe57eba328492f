/*
 * Callback interfaces that take an untyped client, one of them also with a completer.
 */
package callbacks

interface ClientListener {
    fun notifyLocationState(client: Any?)
}

interface ResultSink {
    fun accept(client: Any?, completer: Any?)
}
