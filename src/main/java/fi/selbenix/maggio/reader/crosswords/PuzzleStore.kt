/*
 * Persists a puzzle's fill state as a serialized string map in the single file at path. Each
 * public call does its file work on fileSystemExecutor and hands any result back through
 * mainThreadExecutor, so callbacks run on that executor's thread.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(private val path: String, private val fileSystemExecutor: Executor, private val mainThreadExecutor: Executor) {

    fun exists(completion: (Boolean) -> (Unit)) {
        fileSystemExecutor.execute {
            checkExists(completion)
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> (Unit)) {
        fileSystemExecutor.execute {
            loadStateFromDisk(viewModel, completion)
        }
    }

    /**
     * fillState is taken on the calling thread before the hand-off, so later changes to the view
     * model do not alter what is written.
     */
    fun saveState(viewModel: PuzzleViewModel) {
        val state = viewModel.fillState()
        fileSystemExecutor.execute {
            saveStateToDisk(state)
        }
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> Any?.cast(): T = this as T

    private fun checkExists(completion: (Boolean) -> (Unit)) {
        val exists: Boolean = File(path).exists()
        mainThreadExecutor.execute {
            completion(exists)
        }
    }

    /**
     * When the file exists but reading returns null or the data is not a Map, completion is never
     * called and the caller keeps its current view model. Because of type erasure, the as? check
     * tests only for Map, not the entry types.
     */
    private fun loadStateFromDisk(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> (Unit)) {
        if (File(path).exists()) {
            Helpers.loadBytesFromDisk(File(path))?.let { bytes ->
                val state = Helpers.deserialize(bytes) as? Map<String, String>
                state?.let {
                    mainThreadExecutor.execute {
                        applyFillState(viewModel, state, completion)
                    }
                }
            }
        } else {
            mainThreadExecutor.execute {
                completeLoad(completion, viewModel)
            }
        }
    }

    /**
     * setFillState changes the given view model in place, and that same instance is passed to
     * completion.
     */
    private fun applyFillState(viewModel: PuzzleViewModel, state: Map<String, String>, completion: (PuzzleViewModel) -> (Unit)) {
        viewModel.setFillState(state)
        completion(viewModel)
    }

    private fun completeLoad(completion: (PuzzleViewModel) -> (Unit), viewModel: PuzzleViewModel) {
        completion(viewModel)
    }

    /**
     * The map is copied into a HashMap, a Serializable type, before serializing. If serialize
     * returns null, nothing is written.
     */
    private fun saveStateToDisk(state: Map<String, String>) {
        val file = File(path)
        Helpers.serialize(HashMap(state))?.let { bytes ->
            Helpers.saveBytesToDisk(file, bytes)
        }
    }
}
