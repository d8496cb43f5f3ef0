/*
 * Keeps a puzzle edit field to one character and reports its text to a callback. When the text
 * reaches two or more characters, onTextChanged detaches itself, replaces the text with the last
 * character, puts the cursor after it and reattaches. Detaching first stops setText from calling
 * back into this watcher. The field is held weakly.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

class PuzzleViewTextWatcher(edit: AppCompatEditText, private val textChangedCallback: ((String) -> Unit)) : TextWatcher {

    private val editText: WeakReference<AppCompatEditText> = WeakReference(edit)

    override fun afterTextChanged(editable: Editable?) {}

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}


    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        // Text changes while the field is unfocused are not trimmed or reported.
        if (editText.get()?.hasFocus() == false)
            return

        if (sequence == null)
            return

        var hasStopListeningToMyTextChanges = false
        if (sequence.length >= 2) {
            //only keep last character
            editText.get()?.removeTextChangedListener(this)
            hasStopListeningToMyTextChanges = true
            // For example, "AB" becomes "B".
            editText.get()?.setText(sequence.toString().substring(sequence.length - 1, sequence.length))
        }

        if (hasStopListeningToMyTextChanges) {
            // The cursor goes after the single character, so the next keystroke appends to it and
            // is trimmed again.
            editText.get()?.setSelection(1)
            editText.get()?.addTextChangedListener(this)
        }

        textChangedCallback(editText.get()?.text.toString())
    }
}
