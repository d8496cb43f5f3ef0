/*
 * Builds a WebView response whose data stream is returned at once while the file behind it is
 * looked up on another thread. createFileWaitingInputStream returns a BlockingFileInputStream and
 * schedules loadFromDisk, which hands the file over directly, or through a LocalFileObserver
 * callback when the file is missing; reads on the stream wait until then.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class NewsLocalFileResponse {
	companion object Factory {
		fun create(
			filePath: String,
			mimeType: String,
			executor: ScheduledExecutorService,
			callbackExecutor: Executor,
		): WebResourceResponse {
			val inputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)
			return WebResourceResponse(
				/* mimeType = */ mimeType,
				/* encoding = */ null,
				/* data = */ inputStream,
			)
		}

		fun createFileWaitingInputStream(
			filePath: String,
			executor: ScheduledExecutorService,
			callbackExecutor: Executor,
		): InputStream {
			val inputStream = BlockingFileInputStream()

			// Scheduling instead of calling inline lets the stream be returned before any disk
			// check, so the WebView's reads block rather than the caller.
			executor.schedule(
				Runnable { loadFromDisk(filePath, inputStream, executor, callbackExecutor) },
				1,
				TimeUnit.MILLISECONDS,
			)
			return inputStream
		}

		// Hands the file to the stream right away, or waits for it to appear on disk.
		private fun loadFromDisk(
			filePath: String,
			inputStream: BlockingFileInputStream,
			executor: ScheduledExecutorService,
			callbackExecutor: Executor,
		) {
			val file = File(filePath)
			if (file.exists()) {
				inputStream.fileIsOnDisk(file)
			} else {
				LocalFileObserver(filePath, executor, callbackExecutor) {
					inputStream.fileIsOnDisk(file)
				}
			}
		}
	}
}
