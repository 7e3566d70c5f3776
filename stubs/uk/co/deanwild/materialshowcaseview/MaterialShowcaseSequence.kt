// Stand-in for the MaterialShowcaseView library (not served here): a small working replacement.
// Shows its showcases one at a time, the next when one is dismissed, and each only once per
// sequence id: how many were dismissed is kept in SharedPreferences, and start() goes on from there.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.content.Context
import android.view.View

class MaterialShowcaseSequence(private val activity: Activity, private val sequenceId: String) {
    private val items = ArrayList<MaterialShowcaseView>()
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var showing = false

    fun addSequenceItem(target: View?, content: String, dismissText: String): MaterialShowcaseSequence =
        addSequenceItem(
            MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .build()
        )

    fun addSequenceItem(showcase: MaterialShowcaseView): MaterialShowcaseSequence {
        items.add(showcase)
        return this
    }

    /** Shows the first showcase not yet dismissed; does nothing while one is showing. */
    fun start() {
        if (!showing) showNext()
    }

    private fun showNext() {
        val dismissed = prefs.getInt(sequenceId, 0)
        showing = dismissed < items.size && !activity.isFinishing
        if (!showing) return
        items[dismissed].show {
            prefs.edit().putInt(sequenceId, dismissed + 1).apply()
            showNext()
        }
    }

    private companion object {
        const val PREFS = "material_showcase_sequences"
    }
}
