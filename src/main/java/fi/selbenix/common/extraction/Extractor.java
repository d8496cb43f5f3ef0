/*
 * Drives extraction of an archive-like stream. A subclass supplies getCompressedStream, and
 * extractInternal walks its entries, sending directories to FileReceiver.foundDirectory and each
 * accepted file through beginReceivingFile, repeated takeEphemeralFileData calls and
 * endReceivingFile. The first false from the receiver, or an IOException, stops the walk with
 * failure; running out of entries means success. An optional Listener hears the start, may veto
 * each file by path and size, hears of each finished file and gets the final result.
 * FileSystemFileReceiver writes each file to a temp file beside its target, renames it into place,
 * and refuses paths resolving outside its base directory.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * Size of both the read chunk in extractInternal and the BufferedOutputStream buffer used for
     * each written file.
     */
    private static final int BUFFER_MAX = 8192;

    /**
     * Optional; while null, no callbacks run and every file entry is extracted.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }
    /**
     * Wraps the raw input in a format-specific reader; extractInternal closes the returned stream
     * once the walk ends.
     */
    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    /**
     * If the file cannot be opened, the error is logged and false is returned before any listener
     * callback, so neither onStart nor onComplete runs in that case.
     */
    public boolean extract(File file, File destinationDirectory) {
        FileInputStream fileInputStream;

        try {
            fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }

        return extract(fileInputStream, destinationDirectory);
    }

    public boolean extract(InputStream inputStream, File destinationDirectory) {
        return extract(inputStream, new FileSystemFileReceiver(destinationDirectory));
    }

    /**
     * Brackets the walk with onStart and onComplete, passing onComplete the same success flag that
     * is returned to the caller.
     */
    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();

        boolean success = extractInternal(inputStream, fileReceiver);

        notifyListenerOnComplete(this, success);

        return success;
    }

    private boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
        // A failed preparation returns false before getCompressedStream is called.
        if (!fileReceiver.prepareReceiving()) {
            return false;
        }

        CompressedInputStream compressedInputStream;

        compressedInputStream = getCompressedStream(inputStream);

        try {
            while (true) {
                CompressedEntry entry = compressedInputStream.getNextEntry();
                // A null entry marks the end of the archive and is the only way the loop finishes
                // with success.
                if (entry == null) {
                    break;
                }

                String destinationRelativePath = entry.getRelativePath();

                // Directory entries bypass the listener filter and produce no onExtractedFile
                // call.
                if (entry.isDirectory()) {
                    if (!(fileReceiver.foundDirectory(destinationRelativePath))) {
                        return false;
                    }
                    continue;
                }

                // A vetoed file makes no receiver calls and no onExtractedFile call, and the loop
                // moves on to the next entry.
                if (!shouldExtractFileEntry(entry)) {
                    Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    continue;
                }

                Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

                if (!(fileReceiver.beginReceivingFile(destinationRelativePath))) {
                    return false;
                }

                // A fresh buffer is allocated for each file entry, and each read overwrites its
                // contents.
                byte[] buffer = new byte[BUFFER_MAX];

                while (true) {
                    // Reads the current entry's data; -1 signals the end of this entry, not of the
                    // archive.
                    int count = compressedInputStream.read(buffer, 0, buffer.length);

                    if (count == -1) {
                        break;
                    }

                    // Only count bytes from offset 0 are valid, and the next read reuses the same
                    // array, so the receiver must consume the data before returning.
                    if (!(fileReceiver.takeEphemeralFileData(buffer, 0, count))) {
                        return false;
                    }
                }

                if (!(fileReceiver.endReceivingFile())) {
                    return false;
                }

                // Sent only after endReceivingFile succeeds, so a listener sees just fully written
                // files.
                notifyListenerOnExtractedFile(destinationRelativePath);
            }

            Log.verbose("no more entries in stream");
        } catch (IOException e) {
            Log.error("Extract failed: " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit from the try, including the early false returns, and ignores any
            // exception thrown while closing.
            IOUtils.closeQuietly(compressedInputStream);
        }

        return true;
    }

    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnExtractedFile(String destinationRelativePath) {
        if (mListener != null) {
            mListener.onExtractedFile(destinationRelativePath);
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        if (mListener != null) {
            mListener.onComplete(extractor, success);
        }
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        if (mListener != null) {
            return mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
        }

        return true;
    }

    /**
     * Every callback has a do-nothing or accept-all default, so subclasses override only what they
     * need; shouldExtractFile gets the entry's relative path and its getSize value.
     */
    public static abstract class Listener {
        public void onStart() {
        }

        public boolean shouldExtractFile(String relativePath, long sizeBytes) {
            return true;
        }

        public void onExtractedFile(String relativePath) {
        }

        public void onComplete(Extractor extractor, boolean success) {
        }
    }

    /**
     * Holds at most one file in progress: mTempFile, mDestinationFile and mFileOutputStream are
     * set by beginReceivingFile and cleared by endReceivingFile, and both foundDirectory and
     * beginReceivingFile assert they are null.
     */
    public static class FileSystemFileReceiver implements FileReceiver {
        final File mDestinationBaseDir;

        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        @Override
        public boolean prepareReceiving() {

            // A base path that exists as a file fails; a missing base path is created along with
            // all its parents.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists()) {
                if (!mDestinationBaseDir.mkdirs()) {
                    Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                    return false;
                }
            }

            Log.debug("Extracting to " + mDestinationBaseDir);
            return true;
        }

        @Override
        public boolean foundDirectory(String destinationRelativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            File destinationDir = new File(mDestinationBaseDir, destinationRelativePath);

            // Entries such as "../x" are refused here, before any directory is created.
            if (!isInsideBaseDir(destinationDir)) {
                Log.error("Destination directory is outside of " + mDestinationBaseDir + ": " + destinationRelativePath);
                return false;
            }

            if (!destinationDir.exists() && !destinationDir.mkdirs()) {
                Log.error("Couldn't create destination directory for file: " + destinationDir);
                return false;
            }
            return true;
        }

        @Override
        public boolean beginReceivingFile(String destinationRelativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            File destination = new File(mDestinationBaseDir, destinationRelativePath);

            if (!isInsideBaseDir(destination)) {
                Log.error("Destination file is outside of " + mDestinationBaseDir + ": " + destinationRelativePath);
                return false;
            }

            mDestinationFile = destination;
            File destinationFileDir = mDestinationFile.getParentFile();

            // A nested path such as "a/b/c.txt" needs its parent folders before the temp file can
            // be placed there.
            if (!createDirectoriesIfNeeded(destinationFileDir)) {
                Log.error("Could not create directory: " + destinationFileDir.getAbsolutePath());
                return false;
            }

            try {
                // The temp file sits in the destination's own folder, named after it plus "-", so
                // the final renameTo stays within one directory and a partly written file never
                // appears under the destination name.
                mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, destinationFileDir);
                mFileOutputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(mTempFile), mTempFile), BUFFER_MAX);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buf, int offset, int len) {
            Assertions.assertTrue(mFileOutputStream != null);

            try {
                mFileOutputStream.write(buf, offset, len);
                return true;
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            try {
                // Closing flushes the buffered bytes; on failure the temp file is deleted and all
                // state is reset so the receiver can accept the next file.
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't finish writing temp file " + mTempFile, e);
                mTempFile.delete();
                mTempFile = null;
                mDestinationFile = null;
                mFileOutputStream = null;
                return false;
            }

            // Removes any existing file at the destination so the rename can put the new one in
            // its place.
            mDestinationFile.delete();

            File sourceFile = mTempFile;
            File destinationFile = mDestinationFile;
            // State is cleared before the rename, so the receiver is ready for another file
            // whatever the rename returns.
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            if (sourceFile != null && !sourceFile.renameTo(destinationFile)) {
                Log.error("failed to rename " + sourceFile + " -> " + destinationFile + ", exiting extractInternal");
                return false;
            }

            return true;
        }

        private static boolean createDirectoriesIfNeeded(File directory) {
            // exists() short-circuits, so this also returns true when the path exists as a plain
            // file.
            return directory.exists() || directory.mkdirs();
        }

        /**
         * Compares canonical paths, so ".." segments and symbolic links are resolved first. With
         * base /data/out, "a/b.txt" resolves to /data/out/a/b.txt and passes, "../x" resolves to
         * /data/x and fails, and /data/outside fails because the prefix ends with a separator.
         * Equality admits the base itself, as for a "." entry. A path that cannot be resolved
         * counts as outside.
         */
        private boolean isInsideBaseDir(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return filePath.equals(basePath) || filePath.startsWith(prefix);
            } catch (IOException e) {
                Log.error("Couldn't resolve path " + file, e);
                return false;
            }
        }
    }

    /**
     * Call order used by extractInternal: prepareReceiving once, then for each entry either
     * foundDirectory, or beginReceivingFile followed by takeEphemeralFileData any number of times
     * (zero for an empty file) and endReceivingFile. Returning false from any step ends extraction
     * with failure.
     */
    public interface FileReceiver {
        boolean prepareReceiving();
        boolean foundDirectory(String relativePath);
        boolean beginReceivingFile(String relativePath);
        boolean takeEphemeralFileData(byte[] buf, int offset, int len);
        boolean endReceivingFile();
    }

    public static abstract class CompressedEntry {
        public abstract boolean isDirectory();
        public abstract long getSize();
        abstract public String getRelativePath();

        /**
         * Returns the text after the last platform separator; with '/' as the separator,
         * "a/b/c.txt" gives "c.txt", and "c.txt" is returned unchanged.
         */
        public String getFileName() {
            String relativePath = getRelativePath();

            int i = relativePath.lastIndexOf(File.separatorChar);

            if (i == -1) {
                return relativePath;
            }

            return relativePath.substring(i + 1);
        }
    }

    public static abstract class CompressedInputStream implements Closeable {
        /**
         * The input is not stored here; subclasses keep their own reference to it.
         */
        public CompressedInputStream(InputStream input) {}

        abstract public CompressedEntry getNextEntry() throws IOException;
        @Override
        abstract public void close() throws IOException;
        /**
         * Reads from the current entry and returns -1 when that entry's data is exhausted, as
         * extractInternal expects.
         */
        abstract public int read(byte[] buf, int off, int len) throws IOException;
    }
}
