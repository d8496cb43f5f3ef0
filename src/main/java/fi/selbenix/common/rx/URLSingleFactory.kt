/*
 * Wraps a download queued on an IUrlDownloadQueue in an RxJava Single that emits the whole
 * response held in memory. make returns a factory whose function builds a new Single for each
 * request. On subscribe, that Single copies the request's optional fields onto the download,
 * attaches a completion listener and queues it. makeMemorySingle only forwards to that function.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single
import io.reactivex.SingleEmitter
import kotlin.jvm.internal.Ref

class URLSingleFactory(private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>) {
	companion object {
		fun make(queue: IUrlDownloadQueue): URLSingleFactory {
			return URLSingleFactory { request ->
				val cancelable = Ref.ObjectRef<Cancelable>()
				return@URLSingleFactory Single.create<URLDownloadMemoryResponse> { emitter ->
					downloadToMemory(queue, request, cancelable, emitter)
				}.doOnDispose { cancelDownload(cancelable) }
			}
		}

		private fun downloadToMemory(queue: IUrlDownloadQueue, request: URLDownloadRequest, cancelable: Ref.ObjectRef<Cancelable>,
			emitter: SingleEmitter<URLDownloadMemoryResponse>) {

			val download = queue.urlDownloadFactory.downloadToMemory(request.url)
			download.requestMethod = request.method

			request.headers?.forEach { download.setRequestHeader(it.key, it.value) }

			request.contentType?.let { download.setContentType(it) }

			request.bytesToUpload?.let { download.bytesToUpload = it }

			request.timeoutInMilliseconds?.let { download.callTimeout = it }

			download.listener = object : URLDownload.Listener() {
				override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
					cancelable.element = null
					if (emitter.isDisposed) return
					if (success) {
						emitter.onSuccess(URLDownloadMemoryResponse.make(download))
					} else {
						// A failure that carries no exception still errors the Single, using a
						// generic exception that names the URL, wrapped in DownloadError.
						emitter.onError(DownloadError(request.url, error ?: Exception("Download failed: ${request.url}")))
					}
				}
			}
			queue.queueDownload(download, request.prioritized)
			cancelable.element = download
		}

		private fun cancelDownload(cancelable: Ref.ObjectRef<Cancelable>) {
			cancelable.element?.cancel()
		}
	}

	fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> {
		return makeMemory.invoke(request)
	}
}
