package fi.selbenix.maggio.reader.loading

/**
 * A download that failed on the network; the data received so far is kept so that it can be
 * continued.
 */
class DownloadErrorException(message: String) : Exception(message)
