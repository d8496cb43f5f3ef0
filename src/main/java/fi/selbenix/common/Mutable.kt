package fi.selbenix.common

/** A value that a callee can set for its caller. */
class Mutable<T>(var value: T)

/**
 * The Boolean counterpart of Mutable, holding a primitive instead of a boxed value.
 */
class MutableBoolean(var value: Boolean)
