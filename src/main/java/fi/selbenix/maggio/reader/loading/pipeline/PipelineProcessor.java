/*
 * Unpacks an archive through a two-stage pipeline: the builder checks its settings, then wires a
 * read stage that copies the source file into the sink end of a java.nio Pipe and an extract stage
 * that untars from the source end. Each stage is a Callable whose call() times process(), turns
 * any thrown exception into a failure Result and reports the outcome to the shared OnPipeCallbacks
 * listener. execute() runs every stage on its own thread at the same time, which the pipe needs:
 * its buffer is finite, so the writer blocks until the reader drains it. shutdown(true) interrupts
 * the stages and waits briefly.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.maggio.reader.loading.DataProcessor;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PipelineProcessor {
    /**
     * The pool created in execute(); it is already shut down to new work by the time this object
     * is returned.
     */
    private ExecutorService mExecutorService;

    private PipelineProcessor(ExecutorService es) {
        mExecutorService = es;
    }

    /**
     * Sizes the pool to pipes.length so no stage waits for a free thread; with zero pipes
     * newFixedThreadPool throws IllegalArgumentException. The Futures from submit are discarded,
     * so stage outcomes reach callers only through each pipe's listener.
     */
    public static PipelineProcessor execute(AbstractPipe... pipes)
            throws InterruptedException, ExecutionException, IOException {
        Log.debug("starting pipeline");
        // Each pipe runs on its own thread of a dedicated pool, so the pipeline can be shut down as a whole.
        ExecutorService executorService = Executors.newFixedThreadPool(pipes.length);
        PipelineProcessor processor = new PipelineProcessor(executorService);
        for (AbstractPipe pipe : pipes) {
            executorService.submit(pipe);
        }

        // An orderly shutdown lets the stages already submitted finish but accepts nothing more,
        // so the returned processor can only stop the pipeline or let it end.
        executorService.shutdown();

        Log.debug("pipeline started");
        return processor;
    }

    /**
     * With immediately true, running stages are interrupted and the call blocks up to two seconds
     * for them to end. With false it repeats the orderly shutdown that execute() already did,
     * which changes nothing.
     */
    public void shutdown(boolean immediately) {
        Log.debug("shutting down pipeline executor, force: %s", immediately);

        if (immediately) {
            mExecutorService.shutdownNow();
            try {
                boolean stopped = mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
                if (!stopped) {
                    // Stages that ignore interruption can still be running after this returns.
                    Log.warn("some pipeline tasks failed to terminate in given time");
                }
            } catch (InterruptedException e) {
                //no-op
            }

        } else {
            mExecutorService.shutdown();
        }
    }

    /**
     * Base class for all pipeline processing stages.
     */
    public abstract static class AbstractPipe implements Callable<AbstractPipe.Result> {

        /**
         * Outcome of one stage: on success the exception is null; on failure it holds the cause.
         */
        public static class Result {
            public final Exception exception;
            public final boolean success;

            private Result(boolean success, Exception exception) {
                this.success = success;
                this.exception = exception;
            }

            public static Result failure(Exception e) {
                return new Result(false, e);
            }

            /**
             * Wraps a plain message so callers can always read a cause from exception.
             */
            public static Result failure(String msg) {
                return new Result(false, new IllegalStateException(msg));
            }

            public static Result success() {
                return new Result(true, null);
            }
        }

        /**
         * 16 * 1024 = 16384 bytes.
         */
        public static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

        /**
         * Package-private and set by the builder; call() uses it directly, and build() always
         * fills it, falling back to a no-op listener.
         */
        OnPipeCallbacks pipeListener;

        /**
         * Executes the actual work in the pipeline stage (process()), sets result and notifies listeners.
         */
        @Override
        public final Result call() throws Exception {
            Result result;
            try {
                long timeBegin = SystemClock.uptimeMillis();
                result = process();
                long timeEnd = SystemClock.uptimeMillis();
                // Uptime milliseconds to seconds, e.g. 1500 ms gives 1.5 s. Only logged when
                // process() returns normally.
                float durationSeconds = (float) (timeEnd - timeBegin) / 1000f;
                Log.debug("pipe phase %s completed in %f s", getClass().getSimpleName(), durationSeconds);

            } catch (Exception e) {
                // Any exception becomes a failure Result, so the listener is still notified and
                // the stage's Future completes normally.
                Log.warn("exception during pipe process() phase, pipe: " + getClass().getName(), e);
                result = Result.failure(e);
            }

            // The callback runs on the stage's pool thread, not the main thread.
            if (result.success) {
                pipeListener.onPipeSuccess(this, result);
            } else {
                pipeListener.onPipeError(this, result);
            }

            return result;
        }

        /**
         * Implementation of the actual pipe processing work.
         * @return result of the work
         * @throws Exception exception
         */
        public abstract Result process() throws Exception;

        public interface OnPipeCallbacks {
            void onPipeSuccess(AbstractPipe pipe, Result result);
            void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * No-op adapter, used as the default listener and for overriding only one callback.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            @Override
            public void onPipeSuccess(AbstractPipe pipe, Result result) { }

            @Override
            public void onPipeError(AbstractPipe pipe, Result result) { }
        }

    }

    /**
     * Builder for PipelineProcessor.
     *
     * <p>Structure of the issue file processing pipeline:</p>
     *
     * <p>ArchiveReadStage --> ArchiveExtractStage</p>
     *
     * <p>The two stages are connected through a java.nio Pipe:</p>
     *
     * <p>source file -> ArchiveReadStage -> Pipe -> ArchiveExtractStage (Untar) -> data files</p>
     */

    public static class PipelineBuilder {
        private DataProcessor mDataProcessor;

        private File mSourceFile;

        private File mOutputDirectory;

        private Extractor.FileReceiver mOutputFileReceiver;

        private Extractor.Listener mExtractListener;

        private AbstractPipe.OnPipeCallbacks mPipeListener;

        /**
         * Zero or negative means the length is unknown.
         */
        private long mSourceFileExpectedLength;

        private FileStatus mSourceFileStatus;

        /**
         * Handed unchanged to the read stage.
         */
        private long mMaxDataWaitMillis;

        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withSourceFile(File file) {
            mSourceFile = file;
            return this;
        }

        public PipelineBuilder withOutputDirectory(File directory) {
            mOutputDirectory = directory;
            return this;
        }

        public PipelineBuilder withOutputFileReceiver(Extractor.FileReceiver receiver) {
            mOutputFileReceiver = receiver;
            return this;
        }

        public PipelineBuilder withExtractListener(Extractor.Listener listener) {
            mExtractListener = listener;
            return this;
        }

        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }

        public PipelineBuilder withSourceFileExpectedLength(long length) {
            mSourceFileExpectedLength = length;
            return this;
        }

        public PipelineBuilder withSourceFileStatus(FileStatus status) {
            mSourceFileStatus = status;
            return this;
        }

        public PipelineBuilder withSourceFileMaxDataWaitMillis(long maxDataWaitMillis) {
            mMaxDataWaitMillis = maxDataWaitMillis;
            return this;
        }

        /**
         * Rules: data processor, source file and extract listener are required; exactly one of
         * output directory and file receiver must be set. A missing directory is created and then
         * checked for read and write access; an existing one is not checked.
         */
        private void validateAndInit() {
            if (mDataProcessor == null) {
                throw new IllegalStateException("dataProcessor must be non null");
            }
            if (mSourceFile == null) {
                throw new IllegalStateException("sourceFile must be non null");
            }

            if (mExtractListener == null) {
                throw new IllegalStateException("extractListener must be non null");
            }

            // Avoids null handling in AbstractPipe.call().
            if (mPipeListener == null) {
                Log.warn("no pipe listener attached, using no-op listener");
                mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();
            }

            if (mOutputDirectory != null && mOutputFileReceiver != null) {
                throw new IllegalStateException("Both output directory and file receiver cannot be set");
            }

            if (mOutputDirectory != null) {
                if (!mOutputDirectory.exists()) {
                    if (!mOutputDirectory.mkdirs() ) {
                        throw new IllegalStateException("unable to create output directory: " + mOutputDirectory);
                    }
                    if (!mOutputDirectory.canWrite() || !mOutputDirectory.canRead()) {
                        throw new IllegalStateException("no read/write permission to output directory: " + mOutputDirectory);
                    }
                }
            } else {
                if (mOutputFileReceiver == null) {
                    throw new IllegalStateException("Either output directory or file receiver must be set");
                }
            }

            // Only a warning; the read stage then has neither a target length nor a status to wait
            // on.
            if (mSourceFileExpectedLength <= 0 && mSourceFileStatus == null) {
                Log.warn("unknown source file length and no file status, file must be locally present");
            }

            Log.debug("creating pipeline from sourceFile: %s, sourceFileExpectedLength: %d, outputDirectory: %s",
                      mSourceFile, mSourceFileExpectedLength, mOutputDirectory);
        }

        /**
         * Each call opens a new pipe and a new stream on the source file, so the two stages
         * returned belong together and must be run as a pair. Opening the file here means a
         * missing source fails with FileNotFoundException before any stage starts.
         */
        public AbstractPipe[] build() throws IOException {
            validateAndInit();

            // The read stage writes to the sink; the extract stage reads the source end.
            Pipe buf = Pipe.open();

            Pipe.SinkChannel bufSink = buf.sink();
            Pipe.SourceChannel bufSource = buf.source();

            InputStream sourceStream = SentryFileInputStream.Factory.create(new FileInputStream(mSourceFile), mSourceFile);
            OutputStream bufSinkStream = Channels.newOutputStream(bufSink);
            ArchiveReadStage readStage = new ArchiveReadStage(sourceStream, bufSinkStream, mDataProcessor);
            readStage.setExpectedLength(mSourceFileExpectedLength);
            readStage.setFileStatus(mSourceFileStatus);
            readStage.setMaxDataWaitMillis(mMaxDataWaitMillis);
            readStage.pipeListener = mPipeListener;

            // validateAndInit() guarantees exactly one of these is set, so the directory is
            // non-null when the fallback receiver is built.
            Extractor.FileReceiver actualOutputReceiver = mOutputFileReceiver != null ?
                                                mOutputFileReceiver :
                                                new Extractor.FileSystemFileReceiver(mOutputDirectory);

            Untar untar = new Untar();
            untar.setListener(mExtractListener);
            InputStream extractSourceStream = Channels.newInputStream(bufSource);
            // Untar reads from the pipe's source end and writes entries to the chosen receiver,
            // reporting progress to the extract listener.
            ArchiveExtractStage extractStage = new ArchiveExtractStage(untar, extractSourceStream, actualOutputReceiver);
            extractStage.pipeListener = mPipeListener;
            return new AbstractPipe[] {
                readStage,
                extractStage
            };
        }

        /**
         * Builds and starts in one call; validation and file-opening errors surface here before
         * any thread starts.
         */
        public PipelineProcessor execute() throws IOException, ExecutionException, InterruptedException {
            return PipelineProcessor.execute(build());
        }
    }
}
