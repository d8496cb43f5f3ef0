/*
 * Builds list requests from the injected ListAPI, runs them through the request factory, and turns
 * each download into a Single that succeeds or fails with a Failure tagged by the operation.
 * Callers first get a request from a make method, then pass it to the matching getAll, add or
 * delete call. Download errors become NetworkError and unexpected status codes become BadStatus.
 * Only a get-all response body is read and parsed.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Single
import java.net.HttpURLConnection

class ListAPINetworking(private val api: ListAPI, private val requestFactory: URLSingleFactory, private val bookshelfListParser: ListAPIParser) {
    fun makeGetAllRequest(): URLDownloadRequest {
        return api.getAllRequest()
    }

    fun makeAddRequest(add: Operation.Add): URLDownloadRequest {
        return api.addRequest(add.list, add.item, add.body)
    }

    fun makeDeleteRequest(delete: Operation.Delete): URLDownloadRequest {
        return api.deleteRequest(delete.list, delete.item)
    }

    fun getAll(request: URLDownloadRequest): Single<ListAPIDataContainer> {
        // The error wrapper sits before flatMap, so only failures of the download itself become
        // NetworkError, while the flatMap's own errors pass through unchanged.
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { cause -> Single.error(Failure.NetworkError(Operation.GetAll, cause)) }
            .flatMap { download ->
                if (download.statusCode == HttpURLConnection.HTTP_OK) {
                    // Only an exact 200 reaches parsing. Other 2xx codes, such as 204, end as
                    // BadStatus here, unlike in add and delete.
                    try {
                        val json = String(download.bytes)
                        val bookshelfList = bookshelfListParser.parse(json)
                        // The raw JSON text is kept next to the parsed data in the container.
                        return@flatMap Single.just(ListAPIDataContainer(bookshelfList, json))
                    } catch (e: Exception) {
                        // Any exception the parser lets through becomes BadData rather than
                        // NetworkError.
                        return@flatMap Single.error(Failure.BadData(Operation.GetAll, e))
                    }
                } else {
                    return@flatMap Single.error(Failure.BadStatus(Operation.GetAll, download.statusCode))
                }
            }
    }

    fun add(add: Operation.Add, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { cause -> Single.error(Failure.NetworkError(add, cause)) }
            .flatMap { download ->
                if (download.statusCode in 200..<300) {
                    // Any status from 200 through 299 counts as success, and the response body is
                    // ignored.
                    return@flatMap Single.just(Unit)
                } else {
                    return@flatMap Single.error(Failure.BadStatus(add, download.statusCode))
                }
            }
    }

    fun delete(delete: Operation.Delete, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { cause -> Single.error(Failure.NetworkError(delete, cause)) }
            .flatMap { download ->
                if (download.statusCode in 200..<300) {
                    return@flatMap Single.just(Unit)
                } else {
                    return@flatMap Single.error(Failure.BadStatus(delete, download.statusCode))
                }
            }
    }
}
