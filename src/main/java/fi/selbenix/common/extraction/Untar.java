/*
 * Adapts a commons-compress tar stream to the extractor's CompressedInputStream. Each getNextEntry
 * call moves the tar stream to its next entry and wraps it, and read and close go to the tar
 * stream.
 */
package fi.selbenix.common.extraction;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts a tar archive, read through commons-compress.
 */
public class Untar extends Extractor {

    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        final TarArchiveInputStream tarStream = new TarArchiveInputStream(inputStream);

        // The raw stream goes to the superclass, but reads and close use the tar stream that wraps
        // it, so a read returns only bytes of the current entry.
        return new CompressedInputStream(inputStream) {
            @Override
            public CompressedEntry getNextEntry() throws IOException {
                final TarArchiveEntry entry = tarStream.getNextEntry();
                // Null from the tar stream means no entries are left, and it is passed on as the
                // end of the archive.
                if (entry == null) {
                    return null;
                }
                return new CompressedEntry() {
                    @Override
                    public boolean isDirectory() {
                        return entry.isDirectory();
                    }

                    @Override
                    public long getSize() {
                        return entry.getSize();
                    }

                    @Override
                    public String getRelativePath() {
                        return entry.getName();
                    }
                };
            }

            @Override
            public void close() throws IOException {
                tarStream.close();
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                return tarStream.read(buf, off, len);
            }
        };
    }
}
