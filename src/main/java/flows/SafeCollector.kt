/*
 * Each collect reads the atomic state field once and emits that value.
 */
package flows

import atomics.AtomicRef
import streams.StreamCollector

class SafeCollector(initial: Any?) : AtomicRef(initial) {
    // emits the current state
    suspend fun collect(collector: StreamCollector) {
        collector.emit(state)
    }
}
