/*
 * Attaches the puzzle overlays for one page to a SpreadView. On construction it builds a
 * PuzzlesViewContainer and creates one PuzzleController per puzzle model, each with its own
 * file-backed PuzzleStore. All stores share one single-thread file executor. It then registers the
 * container as an auxiliary view on the host. Later, updateLayout positions and scales the
 * overlay, puzzlesDidAppear forwards appearance, and invalidate detaches it. Controllers report
 * focus and first input back through the listener interface.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PageViewPuzzlesManager(
    hostView: SpreadView,
    pageId: String,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    /**
     * The host is held weakly so this manager does not keep it alive; invalidate and updateLayout
     * return early once it has been collected.
     */
    private val hostView: WeakReference<SpreadView> = WeakReference(hostView)
    private var controllers = ArrayList<PuzzleController>()
    private var viewContainer: PuzzlesViewContainer?
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        viewContainer = hostView.context?.let { context ->
            PuzzlesViewContainer(
                context,
                ::updatePuzzlesLayouts,
                ::clearFocus
            )
        }

        // If the container could not be created, no controllers or stores exist and nothing is
        // attached to the host.
        viewContainer?.let { viewContainer ->
            for (puzzleModel in model.crosswords) {
                // Each puzzle's state file is named from the puzzle id and the page id. For
                // example, puzzle "c1" on page "p4" maps to the file c1-p4 under storagePath.
                val filePath = File(storagePath, "${puzzleModel.id}-${pageId}").absolutePath
                val store = PuzzleStore(
                    path = filePath,
                    fileSystemExecutor = fileSystemExecutor,
                    mainThreadExecutor = UiThreadExecutor
                )

                val puzzleController = PuzzleController(hostView.context, puzzleModel, screenDensity, store)
                puzzleController.setListener(this)
                controllers.add(puzzleController)
                viewContainer.addView(puzzleController.view)
            }
            hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
        }
    }

    /**
     * Does nothing if the host is already gone; otherwise later layout calls find a null
     * container.
     */
    fun invalidate() {
        val hostView = this.hostView.get() ?: return
        hostView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    fun puzzlesDidAppear() {
        for (controller in controllers) {
            controller.didAppear()
        }
    }

    fun updateLayout(pageSize: Size, top: Int, left: Int, width: Int, height: Int) {
        val hostView = this.hostView.get() ?: return

        // The page size is converted to pixels by density, and scale is the on-screen width
        // divided by that. For example, width 540 on a 360-unit page at density 3 (1080 px) gives
        // scale 0.5.
        val pageWidthInPixels = pageSize.width * screenDensity
        val pageHeightInPixels = pageSize.height * screenDensity

        val scale = width / pageWidthInPixels

        // The container is laid out at full page pixel size: 540 / 0.5 = 1080 wide. The height
        // expression likewise reduces to pageHeightInPixels.
        val viewWidth = (width * (1.0f / scale)).toInt()
        val viewHeight = (height * (1.0f / (height / pageHeightInPixels))).toInt()

        viewContainer?.layout(left, top, left + viewWidth, top + viewHeight)

        val auxiliaryView = hostView.getAuxiliaryView(viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }
        // The auxiliary view records the scale and origin that the full-size container corresponds
        // to on screen.
        auxiliaryView.originalScale = scale
        auxiliaryView.setOriginalPosition(left, top)
    }

    /**
     * Keeps at most one puzzle focused by clearing every other controller, compared by identity.
     */
    override fun onFocusReceived(puzzleController: PuzzleController) {
        for (controller in controllers) {
            if (puzzleController !== controller) {
                controller.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(puzzleController: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }

    /**
     * Given to the container in init so that it can clear focus on all puzzles at once.
     */
    private fun clearFocus() {
        for (controller in controllers) {
            controller.clearFocus()
        }
    }

    /**
     * Given to the container in init so that its layout passes lay out every puzzle view.
     */
    private fun updatePuzzlesLayouts() {
        for (controller in controllers) {
            controller.layoutView()
        }
    }
}
