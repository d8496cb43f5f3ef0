/*
 * Connects a crossword's model, its view model and the on-screen PuzzleView. Each user event from
 * the view replaces viewModel with the result of a viewModel method and then passes it to
 * view.update. Saved fill state is loaded asynchronously from the store once, at construction.
 * State is saved after every character change. When no saved file exists yet, the save also tells
 * the listener and the highlight coordinator that the user has started the puzzle.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    val scale: Float,
    private val store: PuzzleStore
) : PuzzleViewListener {

    /**
     * The view keeps its own copy of this reference, so every reassignment must be followed by
     * view.update or the screen shows the old state.
     */
    var viewModel = PuzzleViewModel(model, scale)

    interface PuzzleControllerListener {
        fun userDidEnterFirstCharacter(puzzleController: PuzzleController)
        fun onFocusReceived(puzzleController: PuzzleController)
    }

    /**
     * Held weakly so the controller does not keep its listener alive; once collected, callbacks
     * are silently dropped.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null

    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator

    val view: PuzzleView

    /**
     * The view must exist before loadState, because the load completion calls view.update.
     */
    init {
        this.view = PuzzleView(context, viewModel)
        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        this.view.setListener(this)

        loadState()
    }

    /**
     * Finds the box's index in model.boxes through its view model and moves to that box's next
     * neighbour along the current orientation. It does nothing when the id is unknown or there is
     * no next neighbour.
     */
    private fun goNextFrom(currentBoxId: String) {
        val activeBoxModel = viewModel.boxViewModels[currentBoxId] ?: return
        val currentModel = model.boxes[activeBoxModel.idx]
        val nextIdx = currentModel.nextNeighbor(viewModel.orientation) ?: return
        val nextModel = model.boxes[nextIdx]

        viewModel = viewModel.modelWithBoxActivated(nextModel.id)
        view.update(viewModel)
    }

    private fun goPreviousFrom(currentBoxId: String) {
        val activeBoxModel = viewModel.boxViewModels[currentBoxId] ?: return
        val currentModel = model.boxes[activeBoxModel.idx]
        val prevIdx = currentModel.prevNeighbor(viewModel.orientation) ?: return
        val prevModel = model.boxes[prevIdx]

        viewModel = viewModel.modelWithBoxActivated(prevModel.id)
        view.update(viewModel)
    }

    /**
     * The completion arrives later through the store's main-thread executor and replaces whatever
     * viewModel is current at that moment.
     */
    private fun loadState() {
        store.loadState(viewModel) {
            viewModel = it
            view.update(viewModel)
        }
    }

    /**
     * The exists check runs on the file executor. The callback reads this.viewModel when it runs,
     * so the saved fill includes any changes made after the save was requested.
     */
    private fun saveState() {
        store.exists { exists ->
            // No stored state yet means this is the first character the user has entered
            if (!exists) {
                this@PuzzleController.listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)

        listener?.get()?.onFocusReceived(this)
    }

    /**
     * An empty or blank char, as from a deletion, keeps the active box. Any other char advances
     * along the word. The change is applied before saveState so it is part of what gets saved. The
     * final update also covers the case where goNextFrom is not called.
     */
    override fun charChanged(boxId: String, char: String) {
        val moveForward = char.isNotEmpty() && char.isNotBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        saveState()
        if (moveForward) {
            goNextFrom(boxId)
        }
        view.update(viewModel)
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    /**
     * Moves from the active box to its previous neighbour, and does nothing when no box is active.
     */
    override fun goBack() {
        val activeView = viewModel.getActiveBoxView() ?: return
        goPreviousFrom(activeView.id)
    }

    /**
     * The view is placed at viewModel.rect in its parent's coordinates, the same space as the box
     * rects that PuzzleView offsets by left and top.
     */
    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom
        )
    }

    /**
     * Passing null clears the listener.
     */
    fun setListener(listener: PuzzleControllerListener?) {
        this.listener = listener?.let { WeakReference(it) } ?: null
    }

    /**
     * Passes the already active box back through modelWithBoxTapped, and does nothing when no box
     * is active.
     */
    override fun switchOrientation() {
        val activeView = viewModel.getActiveBoxView() ?: return
        viewModel = viewModel.modelWithBoxTapped(activeView.id)
        view.update(viewModel)
    }
}
