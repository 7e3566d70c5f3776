/*
 * Shows installed apps in a RecyclerView, one row per InstalledApps entry with icon, app name,
 * package name and a checkbox set from its state. onCreateViewHolder inflates a row and wires its
 * click to the listener. onBindViewHolder fills the row from list at the given position, and a row
 * tap reports that position back through RecyclerViewClickListener. The adapter reads list
 * directly, so code that changes it must notify the adapter itself.
 */
package evbetra.app.speakerlouder90.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps

class InstalledAppsAdapter(
        val context: Context,
        private val mPackageManager: PackageManager,
        val list: ArrayList<InstalledApps>, private val recyclerViewClickListener: RecyclerViewClickListener)
    : RecyclerView.Adapter<InstalledAppsAdapter.MyViewHolder>() {

    /**
     * Writes each message both to Logcat at error level and as a Crashlytics breadcrumb. It runs
     * on every count, create and bind call, so it fires often while scrolling.
     */
    private fun log(msg: String, tr: Throwable? = null) {
        Log.e(TAG, msg, tr)
        FirebaseCrashlytics.getInstance().log("E/$TAG: $msg")
    }

    override fun getItemCount(): Int {
        log("getItemCount")
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        log("onBindViewHolder : position = $position")
        val installedApps = list[position]

        // getApplicationInfo throws NameNotFoundException for a package uninstalled since the scan;
        // its row then shows the default icon.
        try {
            holder.ivAppIcon.setImageDrawable(mPackageManager.getApplicationIcon(mPackageManager.getApplicationInfo(installedApps.packageName, 0)))
        } catch (e: PackageManager.NameNotFoundException) {
            holder.ivAppIcon.setImageDrawable(mPackageManager.defaultActivityIcon)
        }
        // Holders are recycled across positions, so every view is set on each bind, with the icon
        // set in both branches above. Otherwise a row would keep the previous app's data.
        holder.tvAppName.text = installedApps.appName
        holder.tvPackageName.text = installedApps.packageName
        holder.cbState.isChecked = installedApps.state
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        log("onCreateViewHolder")
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(this.context).inflate(R.layout.item_exclude_app, viewGroup, false)
        return MyViewHolder(view, this.recyclerViewClickListener)
    }

    class MyViewHolder(itemView: View, recyclerViewClickListener: RecyclerViewClickListener)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val ivAppIcon: ImageView
        val tvAppName: TextView
        var tvPackageName: TextView
        var cbState: CheckBox
        private var recyclerViewClickListener: RecyclerViewClickListener


        init {
            this.recyclerViewClickListener = recyclerViewClickListener
            this.ivAppIcon = itemView.findViewById(R.id.iv_app_icon)
            this.tvAppName = itemView.findViewById(R.id.tv_app_name)
            this.tvPackageName = itemView.findViewById(R.id.tv_package_name)
            this.cbState = itemView.findViewById(R.id.cb_state)
            itemView.setOnClickListener(this)
        }

        /**
         * adapterPosition is NO_POSITION while the item is being removed or a layout is pending,
         * so such taps are dropped rather than reporting a stale index.
         */
        override fun onClick(view: View?) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            this.recyclerViewClickListener.onItemClick(view!!, adapterPosition)
        }
    }

    companion object {
        private const val TAG: String = "InstalledAppsAdapter"
    }

}
