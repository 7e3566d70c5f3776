/*
 * Draws a circular dial of tick marks and lets the user turn it by dragging, keeping its position
 * in deg. onDraw paints the dashes from deg to 56 in the unselected color and the dashes from 6 to
 * deg in selectedColor. onTouchEvent maps the finger angle into the same dash steps and moves deg
 * by the change between successive events. Each touch event reports a value to the listener
 * registered with setOnProgressChangedListener, and that registration's id also turns on a boost
 * cap read from shared preferences.
 */
package evbetra.app.speakerlouder90.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

class AnalogController : View {
    private lateinit var sessionManager: SharedPrefManager
    private var viewId: Int = 0

    private var midX = 0f
    private var midY = 0f
    private var angle = "0.0"
    private var currDeg = 0f
    private var downDeg = 0f
    /**
     * Dial position in dash units. Touch keeps it within 6..56, so progress spans 1..51.
     */
    private var deg = 6f


    /**
     * -1 means no color is set, and onDraw then leaves the paint color unchanged for selected
     * dashes.
     */
    var selectedColor = -1
    private var mListener: OnProgressChangeListener? = null


    private fun log(msg: String = "", e: Exception? = null) =
        Log.e(AnalogController::class.java.simpleName, msg, e)

    var progress: Int
        get() = (deg - 5).toInt()
        set(param) {
            // Setting progress to 20 gives deg 25, so dashes 6 to 25 draw as selected. The setter
            // does not clamp.
            deg = param + 5f
            invalidate()
        }

    // Outer Line Paint
    private lateinit var outerLine: Paint

    init {
        outerLine = Paint()
        outerLine.style = Paint.Style.FILL
        outerLine.strokeWidth = resources.getDimension(R.dimen._1sdp)
        outerLine.isAntiAlias = true
        sessionManager = SharedPrefManager.getInstance(context, "app_session")
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        midX = width / 2f
        midY = height / 2f
        // Each dash runs from 5/6 to 13/12 of this radius, so its outer end reaches about 0.98 of
        // the half-size.
        val radius = (min(midX, midY) * 0.90625f).toInt()

        val steps = 56
        val dashes: Int = 62
        val max = Math.max(6f, deg)
        val min = Math.min(deg, 56f)


        for (dash in max.toInt()..steps) {
            // The circle is split into 62 positions. The angle 2π(1 − dash/62) puts dash 0 at the
            // bottom and moves clockwise on screen, so dash 6 sits about 35° from the bottom and
            // dash 56 about 325°, leaving a gap at the bottom.
            val x = midX + (sin(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * (5.0 / 6.0))).toFloat()
            val y = midY + (cos(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * (5.0 / 6.0))).toFloat()

            val x2 = midX + (sin(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * 1.0833333333333335)).toFloat()
            val y2 = midY + (cos(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * 1.0833333333333335)).toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                outerLine.color = resources.getColor(
                    R.color.un_selected_bg,
                   getContext().theme
                )
            }else {
                outerLine.color = resources.getColor(R.color.un_selected_bg)
            }
            canvas.drawLine(x, y, x2, y2, outerLine)


        }
        for (dash in 6..min.toInt()) {

            val x = midX + (sin(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * (5.0 / 6.0))).toFloat()
            val y = midY + (cos(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * (5.0 / 6.0))).toFloat()

            val x2 = midX + (sin(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * 1.0833333333333335)).toFloat()
            val y2 = midY + (cos(2.0 * Math.PI * (1.0 - dash.toFloat() / dashes)) * (radius * 1.0833333333333335)).toFloat()

            if (selectedColor != -1) {
                outerLine.color = selectedColor
            }

            canvas.drawLine(x, y, x2, y2, outerLine)

        }


    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // parseInt throws a NumberFormatException if the stored maximumBoost2 string is not a
        // number.
        val maxBoost = Integer.parseInt(sessionManager.getString("maximumBoost2"))
        val boostVAlue = sessionManager.getInt("boostVAlue")
        // For view id 2, a stored boost above half the maximum plus one is reported as that cap
        // instead, so a maximum of 100 gives a cap of 51. The reported value reflects deg before
        // this event changes it.
        if (viewId == 2 && (boostVAlue > (maxBoost / 2 + 1))) {
            log("CurrentBoost $boostVAlue MaxBoost ${maxBoost / 2 + 1} Deg $deg")
            val cappedProgress = maxBoost / 2 + 1
            mListener?.onProgressChanged(cappedProgress, viewId)
        } else {
            mListener?.onProgressChanged((deg - 5).toInt(), viewId)
        }

        if (e.action == MotionEvent.ACTION_DOWN) {
            val dx = e.x - midX
            val dy = e.y - midY
            // atan2 gives 90° straight below the center. Subtracting 90 and wrapping makes 0 the
            // bottom, with angles rising clockwise to match the dash order.
            downDeg = ((atan2(dy.toDouble(), dx.toDouble()) * 180) / Math.PI).toFloat()
            downDeg -= 90f
            if (downDeg < 0) {
                downDeg += 360f
            }
            // Dividing by 5.8° buckets the angle into steps close to the 360/62 dash spacing, so
            // 100° gives bucket 17.
            downDeg = floor((downDeg / (5.8f))).toFloat()

            return true

        } else if (e.action == MotionEvent.ACTION_MOVE) {
            val dx = e.x - midX
            val dy = e.y - midY
            currDeg = ((atan2(dy.toDouble(), dx.toDouble()) * 180) / Math.PI).toFloat()
            currDeg -= 90f
            if (currDeg < 0) {
                currDeg += 360f
            }

            currDeg = floor((currDeg / (5.8f))).toFloat()
            log("CurrDeg $currDeg")
            // Passing through the bottom from bucket 61 to 0 counts as one step forward, and going
            // from 0 to 61 counts as one step back.
            if (currDeg == 0f && downDeg == 61f) {
                deg += 1f
                if (deg > 56) {
                    deg = 56f
                }
                downDeg = currDeg
            } else if (currDeg == 61f && downDeg == 0f) {
                deg += -1f
                if (deg < 6) {
                    deg = 6f
                }
                downDeg = currDeg
            } else {
                // A jump of more than 20 buckets between events is ignored and returns false
                // without updating downDeg.
                if (downDeg - currDeg > 20 || downDeg - currDeg < -20) {
                    return false
                }

                // Moves deg by the bucket difference, then clamps it to 6..56.
                deg += currDeg - downDeg
                if (deg > 56) {
                    deg = 56f
                }
                if (deg < 6) {
                    deg = 6f
                }
                downDeg = currDeg


            }

            angle = deg.toString()
            invalidate()
            return true
        } else if (e.action == MotionEvent.ACTION_UP) {
            return true
        }

        return super.onTouchEvent(e)
    }

    /**
     * The id is stored in viewId and passed back with each progress report.
     */
    fun setOnProgressChangedListener(listener: OnProgressChangeListener?, id: Int) {
        mListener = listener
        viewId = id
    }

    interface OnProgressChangeListener {
        fun onProgressChanged(progress: Int, id: Int)
    }
}
