/*
 * A single-box text field that wraps the keyboard's input connection to watch key events sent
 * through it. Each event is first passed on to the field. After that, a delete on an already empty
 * box asks the listener to go back, and a tab asks it to switch orientation.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
internal class PuzzleBoxTextView(
    context: Context,
    private val listener: PuzzleBoxTextViewListener
) : AppCompatEditText(context, null, 0) {

    interface PuzzleBoxTextViewListener {
        fun goBack()
        fun switchOrientation()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
        // The non-null assertion throws if the base class returns no connection.
        val inputConnection = super.onCreateInputConnection(outAttrs)!!
        return InputConnection(inputConnection, true)
    }

    inner class InputConnection(
        target: android.view.inputmethod.InputConnection,
        mutable: Boolean
    ) : InputConnectionWrapper(target, mutable) {

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // The text is captured before the event is applied. This tells an empty box apart from
            // one that this delete has just emptied.
            val textBeforeKeyEvent = text.toString()
            val retValue = super.sendKeyEvent(event)

            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        // Deleting in an already empty box moves back to the previous box.
                        post {
                            if (textBeforeKeyEvent.isEmpty()) {
                                listener.goBack()
                            }
                        }
                    }
                    KeyEvent.KEYCODE_TAB -> {
                        listener.switchOrientation()
                    }
                }
            }
            return retValue
        }
    }
}
