// Stand-in for the MaterialShowcaseView library (not served here): a small working replacement.
// One showcase is an overlay over the activity's content that dims the screen except a hole around
// its target and shows the content text with a dismiss button; MaterialShowcaseSequence shows them.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape
import uk.co.deanwild.materialshowcaseview.shape.Shape

/**
 * Draws a dimmed overlay over the activity's content, with a cleared hole at the target's position
 * and a bottom panel holding the text and one dismiss button. Builder configures a single
 * instance. show() attaches the overlay and a pre-draw listener that re-reads the target's bounds
 * before each frame. The listener redraws the hole when the target moves and swaps the panel to
 * the half of the screen away from it. Dismissing removes both and runs the callback once.
 */
class MaterialShowcaseView private constructor(private val activity: Activity) : FrameLayout(activity) {
    private var target: View? = null
    private var shape: Shape = RectangleShape(0, 0)
    private val contentView = TextView(activity)
    private val dismissButton = Button(activity)
    private val panel = LinearLayout(activity)
    private val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val targetBounds = Rect()
    private var onDismissed: (() -> Unit)? = null
    private val followTarget = ViewTreeObserver.OnPreDrawListener { placeOverTarget() }

    init {
        setWillNotDraw(false)
        // The overlay takes the touches meant for the screen below it.
        isClickable = true
        val padding = dp(24)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(padding, padding, padding, padding)
        contentView.setTextColor(Color.WHITE)
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        panel.addView(contentView)
        dismissButton.setText(android.R.string.ok)
        dismissButton.setOnClickListener { dismiss() }
        panel.addView(dismissButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(16) })
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Adds the overlay over the activity's content; onDismissed runs once its button is pressed. */
    internal fun show(onDismissed: () -> Unit) {
        this.onDismissed = onDismissed
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: activity.window.decorView as ViewGroup
        content.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        viewTreeObserver.addOnPreDrawListener(followTarget)
    }

    private fun dismiss() {
        if (viewTreeObserver.isAlive) viewTreeObserver.removeOnPreDrawListener(followTarget)
        (parent as? ViewGroup)?.removeView(this)
        val then = onDismissed
        onDismissed = null
        then?.invoke()
    }

    /**
     * Keeps the hole on the target and the text on the half of the screen away from it; returns
     * false (skip this frame) when the text had to move.
     */
    private fun placeOverTarget(): Boolean {
        val bounds = Rect()
        target?.takeIf { it.isAttachedToWindow }?.let { view ->
            val at = IntArray(2)
            val own = IntArray(2)
            view.getLocationInWindow(at)
            getLocationInWindow(own)
            bounds.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + view.width, at[1] - own[1] + view.height)
        }
        if (bounds != targetBounds) {
            targetBounds.set(bounds)
            invalidate()
        }
        val gravity = if (!bounds.isEmpty && bounds.centerY() > height / 2) Gravity.TOP else Gravity.BOTTOM
        val params = panel.layoutParams as LayoutParams
        if (params.gravity == gravity) return true
        params.gravity = gravity
        panel.layoutParams = params
        return false
    }

    override fun onDraw(canvas: Canvas) {
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        canvas.drawColor(DIM)
        if (!targetBounds.isEmpty) shape.draw(canvas, holePaint, targetBounds)
        canvas.restoreToCount(layer)
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    class Builder(activity: Activity?) {
        private val view = MaterialShowcaseView(requireNotNull(activity) { "A showcase needs an activity" })

        fun setTarget(target: View?): Builder {
            view.target = target
            return this
        }

        fun setContentText(text: CharSequence?): Builder {
            view.contentView.text = text
            return this
        }

        fun setDismissText(text: CharSequence?): Builder {
            if (!text.isNullOrEmpty()) view.dismissButton.text = text
            return this
        }

        fun setShape(shape: Shape): Builder {
            view.shape = shape
            return this
        }

        fun build(): MaterialShowcaseView = view
    }

    private companion object {
        val DIM = Color.argb(200, 0, 0, 0)
    }
}
