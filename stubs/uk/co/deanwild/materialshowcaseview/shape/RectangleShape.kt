// Stand-in for the MaterialShowcaseView library (not served here): a rectangular hole of the given
// size in pixels, centred on the target; a size of 0 (a target not yet laid out) takes the target's.
package uk.co.deanwild.materialshowcaseview.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

class RectangleShape(private val width: Int, private val height: Int) : Shape {

    override fun draw(canvas: Canvas, paint: Paint, target: Rect) {
        val w = if (width > 0) width else target.width()
        val h = if (height > 0) height else target.height()
        val left = target.exactCenterX() - w / 2f
        val top = target.exactCenterY() - h / 2f
        canvas.drawRect(left, top, left + w, top + h, paint)
    }
}
