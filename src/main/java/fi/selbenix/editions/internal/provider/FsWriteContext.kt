package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import kotlin.coroutines.CoroutineContext

/**
 * Catalogue files are written on the file system thread, the same one their reads run on.
 */
internal val fsWriteContext: CoroutineContext get() = CoroutineContexts.fs
