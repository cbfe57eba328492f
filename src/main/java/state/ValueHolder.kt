package state

import util.ValueConsumer

// keeps the last value it accepted
class ValueHolder : ValueConsumer {
    var value: Any? = null
        private set

    override fun accept(data: Any?) {
        // Overwrites every time; null is stored like any other value.
        value = data
    }
}
