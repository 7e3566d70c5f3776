// Stand-in for the MaterialShowcaseView library (not served here): the outline of the hole an
// overlay leaves around its target.
package uk.co.deanwild.materialshowcaseview.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

interface Shape {
    /** Draws the hole for a target whose bounds are given in the overlay's coordinates. */
    fun draw(canvas: Canvas, paint: Paint, target: Rect)
}
