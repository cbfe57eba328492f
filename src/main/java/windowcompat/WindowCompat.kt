package windowcompat

import consumers.LayoutConsumer
import typeinfo.ClassRef
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

// passes each layout value given to the proxy's accept on to the consumer
class ConsumerHandler(private val type: ClassRef, private val consumer: LayoutConsumer) : InvocationHandler {
    /**
     * accept throws ClassCastException for a value of another type; equals and hashCode use
     * identity, so the same proxy can later be found and removed.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> consumer.accept(type.type.cast(args!![0]))
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "ConsumerHandler proxy for $consumer"
        else -> throw UnsupportedOperationException(method.toString())
    }
}

// unregisters the callback from the tracker
class ConsumerSubscription(private val method: Method, private val tracker: Any, private val callback: Any) {
    fun unsubscribe() {
        // Reflective call; an exception from the tracker arrives wrapped in
        // InvocationTargetException.
        method.invoke(tracker, callback)
    }
}
