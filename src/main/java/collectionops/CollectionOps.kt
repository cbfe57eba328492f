package collectionops

object IterableOps {
    @JvmStatic
    fun sizeOf(items: Iterable<*>): Int = items.count()
}

object ListOps {
    @JvmStatic
    fun <T> distinct(items: List<T>): List<T> = items.distinct()

    @JvmStatic
    fun plus(items: List<*>, item: Any?): List<Any?> = items + item
}

object SetOps {
    // keeps the order of first, then of second
    @JvmStatic
    fun union(first: Iterable<*>, second: Iterable<*>): Set<Any?> = first union second
}
