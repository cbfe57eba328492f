/*
 * Forwards each emitted value unchanged to the wrapped collector.
 */
package collectors

import streams.StreamCollector

class ListenerAdapter(private val collector: StreamCollector, type: Int) : StreamCollector {
    override suspend fun emit(value: Any?) {
        collector.emit(value)
    }
}
