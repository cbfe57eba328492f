package futures

import concurrent.Completer

// the chain takes one completer
class FutureChain {
    /**
     * Starts null, meaning no completer has been handed over yet.
     */
    var completer: Completer? = null
}

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun fail(throwable: Throwable)
}
