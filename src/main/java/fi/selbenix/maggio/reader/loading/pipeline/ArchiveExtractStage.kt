/*
 * Pipeline step that hands the whole source stream to the extractor and turns its true or false
 * outcome into a pipeline Result.
 */
package fi.selbenix.maggio.reader.loading.pipeline

import fi.selbenix.common.extraction.Extractor
import java.io.InputStream

/**
 * Unpacks the processed archive into the output receiver.
 */
class ArchiveExtractStage(
    private val extractor: Extractor,
    private val source: InputStream,
    private val receiver: Extractor.FileReceiver,
) : PipelineProcessor.AbstractPipe() {

    /**
     * A false return gives only a fixed message, with no cause attached.
     */
    override fun process(): Result =
        if (extractor.extract(source, receiver)) Result.success() else Result.failure("Extracting the archive failed")
}
