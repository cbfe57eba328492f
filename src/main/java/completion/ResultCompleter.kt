/*
 * A completer whose setResult completes its future with the given value.
 */
package completion

import concurrent.Completer

class ResultCompleter : Completer() {
    fun setResult(result: Any?) {
        set(result)
    }
}
