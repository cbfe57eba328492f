package typeinfo

// the class that layout values have
class ClassRef(val type: Class<*>)
