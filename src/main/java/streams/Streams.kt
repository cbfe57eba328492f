/*
 * A suspending producer and consumer pair: a flowable pushes values into a collector.
 */
package streams

interface Flowable {
    suspend fun collect(collector: StreamCollector)
}

interface StreamCollector {
    suspend fun emit(value: Any?)
}
