/*
 * Failures of list API operations, each a Throwable that carries the Operation that failed. Most
 * subclasses set message from the wrapped exception, trying localizedMessage, then message, then
 * fixed fallback text; BadStatus uses the HTTP status instead.
 */
package fi.selbenix.maggio.library.bookshelflist

/**
 * Possible failures of list API operations.
 */
sealed class Failure(val operation: Operation) : Throwable() {
    class NetworkError(operation: Operation, exception: Throwable) : Failure(operation) {
        override val message: String = exception.localizedMessage ?: exception.message ?: "NetworkError: Unknown error"
    }

    class Unknown(operation: Operation, exception: Throwable) : Failure(operation) {
        override val message: String = exception.localizedMessage ?: exception.message ?: "Unknown error"
    }

    class BadStatus(operation: Operation, val status: Int) : Failure(operation) {
        override val message: String = "Http: $status"
    }

    class BadData(operation: Operation, val exception: Throwable) : Failure(operation) {
        override val message: String = exception.localizedMessage ?: exception.message ?: "Bad Data: Unknown error"
    }

    /**
     * message is not overridden here, so it keeps Throwable's default.
     */
    class AuthenticationRequired(operation: Operation) : Failure(operation)

    class TooManyOperations(operation: Operation) : Failure(operation) {
        override val message: String = "Too many operations"
    }
}
