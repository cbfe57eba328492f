/*
 * Completer owns a CompletableFuture that set or setException finishes; the first call wins, and
 * later calls leave the result as it was.
 */
package concurrent

import java.util.concurrent.CompletableFuture

// completes the future that a caller reads
open class Completer {
    val future = CompletableFuture<Any?>()

    fun set(result: Any?) {
        future.complete(result)
    }

    fun setException(t: Throwable) {
        future.completeExceptionally(t)
    }
}

interface CompleterResolver {
    fun setCompleter(c: Completer): Any?
}
