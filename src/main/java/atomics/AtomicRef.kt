/*
 * Holds a volatile state field plus one shared field updater, so callers can compare-and-set that
 * field atomically.
 */
package atomics

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

open class AtomicRef(@Volatile @JvmField var state: Any?) {
    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicRef, Any> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicRef::class.java, Any::class.java, "state")
    }
}
