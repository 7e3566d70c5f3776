/*
 * A click callback that receives the clicked view and its position.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.View

interface RecyclerViewClickListener {
    fun onItemClick(view: View, position: Int)
}
