package fi.selbenix.maggio.library.bookshelflist

/**
 * Thrown while building a list API request when there is no token with a subject.
 */
class AuthenticationNotFoundException : Exception("No authentication for the list API")
