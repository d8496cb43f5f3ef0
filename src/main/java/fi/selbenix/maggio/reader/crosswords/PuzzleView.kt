/*
 * Draws every puzzle box directly on a canvas and gathers keyboard input through a single 1×1 edit
 * text child. Taps are hit-tested against the box rects and reported to a weakly held
 * PuzzleViewListener, which responds by calling update with a new view model. update loads the
 * active box's char into the edit text without triggering the text watcher, then redraws. Text the
 * user types reaches the listener as charChanged for the active box. Box rects are in the parent's
 * coordinates, so left and top are added when hit-testing and subtracted when drawing.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(context: Context, viewModel: PuzzleViewModel) : ViewGroup(context) {

    /**
     * The only input surface: it holds the active box's char and receives focus and the soft
     * keyboard.
     */
    private val editText: PuzzleBoxTextView

    /**
     * While true, every box is drawn in translucent yellow instead of its own background colour.
     */
    internal var isFlashing = false

    private var viewModel: PuzzleViewModel = viewModel
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null

    private val paint = Paint()
    private val textBoxBounds = Rect()
    /**
     * From Android P onward, weight 400 is requested explicitly; older versions use the normal
     * style.
     */
    private val typeFace: Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 400, false)
    } else {
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val textWatcher: PuzzleViewTextWatcher

    init {
        setBackgroundColor(viewModel.backgroundColor)

        this.editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun goBack() {
                puzzleViewListener?.get()?.goBack()
            }
            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }
        })

        editText.background = null
        editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // Input is upper-cased, limited to two characters, and passed through
        // AlphaNumericInputFilter.
        editText.filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter()
        )
        editText.setTextColor(Color.BLACK)
        // Taken in touch mode too: built without the edit text style, it would not take the focus that a tap on a box asks for.
        editText.isFocusableInTouchMode = true
        editText.setPadding(0, 0, 0, 0)
        editText.inputType = viewModel.inputType
        // The typed text is attributed to whichever box is active when it changes; with no active
        // box it is dropped.
        this.textWatcher = PuzzleViewTextWatcher(editText) { text ->
            this.viewModel.getActiveBoxView()?.id?.let { boxId ->
                puzzleViewListener?.get()?.charChanged(boxId, text)
            }
        }
        editText.addTextChangedListener(this.textWatcher)

        addView(editText)

        // The listener always returns true, so every touch sequence is consumed here.
        setOnTouchListener(View.OnTouchListener { v, event -> onBoxTouch(v, event) })
    }

    /**
     * Only ACTION_UP is acted on. event.x + left turns local coordinates into parent coordinates;
     * for example, with left 100 a tap at x 15 tests 115. The first containing box wins, and a tap
     * between boxes does nothing.
     */
    private fun onBoxTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            for (pvm in viewModel.boxViewModels.values) {
                if (pvm.rect.contains((event.x + left).toInt(), (event.y + top).toInt())) {
                    puzzleViewListener?.get()?.boxTapped(pvm.id)
                    showKeyboard()
                    break
                }
            }
        }
        return true
    }

    /**
     * Fades from 0 to 1 over 300 ms, then reverses once, giving 600 ms in total; the flag is
     * cleared when it ends.
     */
    private fun startFlashAnimation() {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 300
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = 1
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isFlashing = true
            }

            override fun onAnimationEnd(animation: Animation) {
                isFlashing = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        this@PuzzleView.startAnimation(animation)
    }

    /**
     * SHOW_FORCED asks the input method to show even though the focus change came from code.
     */
    private fun showKeyboard() {
        editText.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * The flag is set at once, while the alpha animation starts 300 ms later on the current
     * looper.
     */
    fun flash() {
        isFlashing = true
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            startFlashAnimation()
        }, 300)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (pvm in viewModel.boxViewModels.values) {
            if (isFlashing) {
                paint.setColor(0x80FFFF00.toInt())
            } else {
                paint.setColor(pvm.backgroundColor)
            }
            val r = pvm.rect
            canvas.drawRect(
                    r.left.toFloat() - left, r.top.toFloat() - top,
                    r.right.toFloat() - left, r.bottom.toFloat() - top,
                    paint
            )

            val width = r.right - r.left
            val height = r.bottom - r.top

            paint.color = Color.BLACK
            // Text is 70% of box height; for example, a 40 px box gets 28 px text.
            paint.textSize = 0.7f * height
            paint.typeface = typeFace

            val ch = pvm.char

            paint.getTextBounds(ch, 0, ch.length, textBoxBounds)

            // Center the character inside the box
            val xTextOffset = (width - textBoxBounds.width()) / 2.0
            // The baseline is placed at top + height − yTextOffset. For a 40 px box and 20 px
            // glyph bounds, the offset is 10 and the baseline falls 30 px down.
            val yTextOffset = (height - textBoxBounds.height()) / 2.0

            canvas.drawText(
                    ch,
                    (r.left - left + xTextOffset).toFloat(),
                    (r.top - top + height - yTextOffset).toFloat(),
                    paint
            )
        }
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The edit text is kept at 1×1 in the corner, so it is practically invisible but can still
        // take focus and input.
        editText.layout(0, 0, 1, 1)
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    /**
     * The watcher is removed around setText so that loading the active box's char is not reported
     * back as a user change, which would save state and advance. The selection is then placed at
     * the end of the text.
     */
    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel

        viewModel.getActiveBoxView()?.let {
            editText.removeTextChangedListener(textWatcher)
            editText.setText(it.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            editText.setSelection(editText.text.toString().length)
        }

        invalidate()
    }
}
