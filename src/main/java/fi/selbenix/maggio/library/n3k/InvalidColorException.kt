/*
 * Raised for a value that cannot be read as a colour, with the value kept and put in the message.
 */
package fi.selbenix.maggio.library.n3k

class InvalidColorException(val value: Any?) : Exception("Invalid color $value")
