package fi.selbenix.common

/**
 * A boolean that a lambda or anonymous class can change.
 */
class MutableBoolean(var value: Boolean)
