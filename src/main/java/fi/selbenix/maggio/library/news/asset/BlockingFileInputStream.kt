package fi.selbenix.maggio.library.news.asset

import io.sentry.instrumentation.file.SentryFileInputStream
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Use this class to block read from the streams until some action
 * is taken and we can release the read blocker. This is purposed
 * for reading the file from some different thread than where
 * the reading thread that it blocks.
 */
class BlockingFileInputStream : InputStream() {
	private var bufferedInputStream: BufferedInputStream? = null
	/**
	 * Released once by whichever of fileIsOnDisk or bytesAreInMemory runs first, so waiting
	 * readers wake when a source is set.
	 */
	private val latch = CountDownLatch(1)

	override fun read(b: ByteArray, off: Int, len: Int): Int {
		if (bufferedInputStream == null) {
			// Waits at most 60 seconds for a source; if none was set by then, the read below
			// returns -1 and the caller sees end of stream.
			latch.await(60, TimeUnit.SECONDS)
		}
		return bufferedInputStream?.read(b, off, len) ?: -1
	}

	override fun read(): Int {
		if (bufferedInputStream == null) {
			latch.await(60, TimeUnit.SECONDS)
		}
		return bufferedInputStream?.read() ?: -1
	}

	override fun read(b: ByteArray): Int {
		if (bufferedInputStream == null) {
			latch.await(60, TimeUnit.SECONDS)
		}
		return bufferedInputStream?.read(b) ?: -1
	}

	fun bytesAreInMemory(array: ByteArray) {
		bufferedInputStream = ByteArrayInputStream(array).buffered()
		if (latch.count > 0) {
			latch.countDown()
		}
	}

	override fun close() {
		super.close()
		bufferedInputStream?.close()
	}

	/**
	 * Wraps the file with Sentry file instrumentation; a later call replaces the current stream
	 * without closing it.
	 */
	fun fileIsOnDisk(file: File) {
		bufferedInputStream = SentryFileInputStream.Factory.create(FileInputStream(file), file).buffered()
		if (latch.count > 0) {
			latch.countDown()
		}
	}
}
