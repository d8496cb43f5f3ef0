package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * A CronetException, so timeouts reach the same handlers as Cronet's own failures.
 */
class TimeoutException : CronetException("Request timed out", null)

/** The server answered 416: the requested range starts past the end of the resource. */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)
