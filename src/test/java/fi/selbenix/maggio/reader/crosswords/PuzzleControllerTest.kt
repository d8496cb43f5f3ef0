/*
 * Drives PuzzleController with taps and characters on a three-box puzzle parsed from JSON. It then
 * checks what the view model shows: the active box, the input type and which boxes have a
 * non-transparent background. One test builds a second controller on the same file to check that
 * the first controller's fill is read back through PuzzleStore. Each test uses its own file in a
 * temporary folder, so no saved fill carries over between tests.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.text.InputType
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class PuzzleControllerTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Runs each task at once on the calling thread. PuzzleStore gets it for both of its executors,
     * so whatever the store schedules has finished before the next test step, and the reopen check
     * relies on that.
     */
    private val now = Executor { it.run() }

    /** A row of three boxes: one horizontal word, each box also a one-box vertical word. */
    private fun puzzle(sudoku: String?) = Gson().fromJson(
        """{"id":"p1","bounds":[0,0,30,10],"coordinate_space":"page",${sudoku?.let { "\"sudoku\":\"$it\"," } ?: ""}
           "boxes":[
             {"id":"a","b":[0,0,10,10],"a":true,"n":{"r":1},"f":["h_ws","v_ws","v_we"]},
             {"id":"b","b":[10,0,20,10],"a":true,"n":{"l":0,"r":2},"f":["v_ws","v_we"]},
             {"id":"c","b":[20,0,30,10],"a":true,"n":{"l":1},"f":["h_we","v_ws","v_we"]}]}""",
        CrosswordsModel::class.java
    )

    private fun controller(model: CrosswordsModel, file: File) =
        PuzzleController(RuntimeEnvironment.getApplication(), model, 2f, PuzzleStore(file.path, now, now))

    @Test
    fun filledCharactersMoveAlongTheWordAndAreKeptByTheStore() {
        val file = File(folder.root, "p1-page1")
        val controller = controller(puzzle(null), file)
        var firstCharacters = 0
        controller.setListener(object : PuzzleController.PuzzleControllerListener {
            override fun userDidEnterFirstCharacter(puzzleController: PuzzleController) { firstCharacters++ }
            override fun onFocusReceived(puzzleController: PuzzleController) {}
        })

        controller.boxTapped("a")
        controller.charChanged("a", "K")
        controller.charChanged("b", "O")

        // Characters were set on a and b directly, yet the active box ends at c, the box after the
        // last one filled in the horizontal word a, b, c.
        assertEquals("c", controller.viewModel.getActiveBoxView()?.id)
        // Two characters went in, but the listener hears only the first.
        assertEquals(1, firstCharacters)
        assertEquals(InputType.TYPE_CLASS_TEXT, controller.viewModel.inputType)

        val reopened = controller(puzzle(null), file)
        // c was never filled and comes back as an empty string, not as a missing key.
        assertEquals(mapOf("a" to "K", "b" to "O", "c" to ""), reopened.viewModel.fillState())
    }

    @Test
    fun tappingTheFocusedBoxSwitchesToItsVerticalWord() {
        val controller = controller(puzzle(null), File(folder.root, "p1-page2"))
        controller.boxTapped("b")
        // The first tap on b selects its horizontal word, so all three boxes are highlighted.
        assertEquals(3, controller.viewModel.boxViewModels.values.count { it.backgroundColor != Color.TRANSPARENT })

        // A second tap on the box that already has focus switches orientation. b's vertical word
        // is b alone, so one box stays highlighted.
        controller.boxTapped("b")
        assertEquals(CrosswordsOrientation.VERTICAL, controller.viewModel.orientation)
        assertEquals(1, controller.viewModel.boxViewModels.values.count { it.backgroundColor != Color.TRANSPARENT })
    }

    @Test
    fun aSudokuTakesDigitsAndHighlightsOnlyTheTappedBox() {
        val controller = controller(puzzle("3x1"), File(folder.root, "p1-page3"))
        controller.boxTapped("b")

        // A sudoku value in the 3x1 form switches input to digits.
        assertEquals(InputType.TYPE_CLASS_NUMBER, controller.viewModel.inputType)
        assertEquals(listOf("b"), controller.viewModel.boxViewModels.values.filter { it.backgroundColor != Color.TRANSPARENT }.map { it.id })
        // A value not in that form gives getSudoku null.
        assertEquals(null, puzzle("3by1").getSudoku())
    }
}
