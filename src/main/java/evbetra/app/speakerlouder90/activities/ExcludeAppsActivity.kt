/*
 * Shows a searchable checklist of the launchable installed apps and keeps each app's checked state
 * saved under the "exclude_list" key. On create, a background coroutine reads the package manager
 * and merges each app with its saved entry and the remote config string through
 * CommonFunc.getState. It then sorts and saves that list and copies it into the list the adapter
 * shows. appsListFull holds every app and appsListFilter holds those matching the search query;
 * taps and select-all write to both and save the full list. A change to "exclude_list" in the
 * "app_session" preferences reloads both lists and refreshes the select-all box.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.InstalledAppsAdapter
import evbetra.app.speakerlouder90.adapters.RecyclerViewClickListener
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class ExcludeAppsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    internal var mSessionManager: SharedPrefManager? = null
    private var svSearch: SearchView? = null
    private var cbSelectAll: CheckBox? = null
    private var rvAppsList: RecyclerView? = null
    private var mSharedPreferences: SharedPreferences? = null
    /**
     * Every launchable app except this one, sorted by name; this whole list is what gets saved, so
     * apps hidden by the search keep their state.
     */
    var appsListFull = ArrayList<InstalledApps>()
    /**
     * The adapter holds this exact list object, so it is always cleared and refilled in place and
     * never reassigned; it holds the same InstalledApps objects as appsListFull.
     */
    var appsListFilter = ArrayList<InstalledApps>()
    internal var installedAppsAdapter: InstalledAppsAdapter? = null
    internal var adProgress: AlertDialog? = null
    /**
     * System locale used to lowercase both sides of each search match.
     */
    private var locale: Locale? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exclude_apps)

        initUtils()
        setUpViews()
    }

    override fun onDestroy() {
        log("onDestroy")
        // Pairs with the registration in initUtils, so preference changes stop reaching this
        // activity once it is destroyed.
        mSharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    private fun initUtils() {
        log("initUtils")

        mSessionManager = SharedPrefManager.getInstance(this)

        mSharedPreferences = getSharedPreferences("app_session", Context.MODE_PRIVATE)
        mSharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // From N on, the configuration holds a locale list and its first entry is taken; older
        // versions only have the single locale field.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }
    }

    private fun setUpViews() {
        log("setUpViews")

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        rvAppsList = findViewById(R.id.rv_apps_list)

        adProgress = CommonFunc.getProgressAlertDialog(this, getString(R.string.loading_wait))

        setUpRecyclerView()
        // adProgress must already exist here, because getAllInstalledApps dereferences it with !!.
        getAllInstalledApps()
    }

    private fun setUpRecyclerView() {
        CommonFunc.setRecyclerViewDivider(this, rvAppsList!!)

        val pm = packageManager

        // specify an adapter
        installedAppsAdapter = InstalledAppsAdapter(
            this,
            pm,
            appsListFilter,
            object : RecyclerViewClickListener {
                override fun onItemClick(view: View, position: Int) {
                    log("installedAppsAdapter : onItemClick : position = $position")

                    CommonFunc.showInterstitialButtonClick(this@ExcludeAppsActivity)
                    // position indexes appsListFilter, the rows currently shown, not the full
                    // list.
                    appsListFilter[position].state = !appsListFilter[position].state
                    appsListFilter[position].isUserEdited = true
                    // Copies the toggled state to the entry in the full list with the same package
                    // and name, so the saved list reflects a tap made while filtered.
                    for (j in appsListFull.indices) {
                        if (appsListFull[j].packageName == appsListFilter[position].packageName
                            && appsListFull[j].appName == appsListFilter[position].appName
                        ) {
                            appsListFull[j].state = appsListFilter[position].state
                            appsListFull[j].isUserEdited = true
                        }
                    }
                    installedAppsAdapter?.notifyItemChanged(position)

                    mSessionManager?.putListObject("exclude_list", appsListFull as ArrayList<Any>)

                    updateSelectAllCheckBox()
                }
            })
        rvAppsList?.adapter = installedAppsAdapter
    }

    private fun getAllInstalledApps() {
        log("getInstalledApps")
        // Shows the progress dialog only if it is not already up.
        if (!adProgress!!.isShowing) adProgress?.show()

        // The coroutine is not tied to this activity's lifecycle and can finish after the activity
        // closes, which is why the UI block checks isFinishing.
        GlobalScope.launch {
            appsListFull.clear()
            // Falls back to an empty list when nothing is stored or the stored value is not this
            // type; each app's state then comes from the remote config alone and userEdited is
            // false.
            val appsList = mSessionManager?.getListObject("exclude_list", InstalledApps::class.java) as? ArrayList<InstalledApps>
                ?: ArrayList()
            val mRemoteConfigAppsList: String? = mSessionManager?.getString("remote_config_apps_list")

            val pm = packageManager
            val packageInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            for (i in packageInfoList.indices) {
                val packageInfo = packageInfoList[i]
                val mAppName = pm.getApplicationLabel(packageInfo) as String
                val mPackageName = packageInfo.packageName
                // Keeps only apps that have a launcher intent, and leaves out this app itself.
                if (mPackageName != null && mPackageName != getPackageName() && pm.getLaunchIntentForPackage(
                        mPackageName
                    ) != null
                ) {
                    // Before the remote config is stored, getString gives "", which getState reads
                    // as an empty list.
                    val mAppSpeakerState = CommonFunc.getState(
                        mPackageName,
                        appsList,
                        mRemoteConfigAppsList!!
                    )

                    // Keeps whether the user set this app by hand, carried over from the saved
                    // list.
                    val userEdited = getUserEdited(mPackageName, appsList)
                    appsListFull.add(InstalledApps(mAppName, mPackageName, mAppSpeakerState, userEdited))
                }
            }
            // String.compareTo is case-sensitive, so "Zoom" sorts before "chrome" because
            // uppercase letters come before lowercase.
            appsListFull.sortWith { o1, o2 -> o1.appName.compareTo(o2.appName) }

            // Saves the rebuilt list, so newly installed apps are added to the stored list and
            // uninstalled ones drop out of it.
            mSessionManager?.putListObject("exclude_list", appsListFull as ArrayList<Any>)

            runOnUiThread {
                // The adapter's list is changed on the main thread only.
                appsListFilter.clear()
                appsListFilter.addAll(appsListFull)
                installedAppsAdapter?.notifyDataSetChanged()
                // The dialog is dismissed only while it is shown and the activity is not
                // finishing.
                if (adProgress!!.isShowing && !isFinishing) adProgress?.dismiss()

                updateSelectAllCheckBox()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        log("onCreateOptionsMenu")

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.exclude_apps_menu, menu)

        // These fields stay null until the menu exists, which is why updateSelectAllCheckBox
        // checks cbSelectAll for null.
        svSearch = menu!!.findItem(R.id.item_search).actionView as SearchView
        cbSelectAll = menu.findItem(R.id.item_check_all).actionView as CheckBox

        svSearch?.queryHint = getString(R.string.hint_search_apps)

        // Platform ids are looked up by name; if one is missing, getIdentifier gives 0 and
        // findViewById gives null, so both blocks below are null-guarded.
        val txtSearch = svSearch?.findViewById<EditText>(
            resources.getIdentifier(
                "android:id/search_src_text",
                null,
                null
            )
        )
        if (txtSearch != null) {
            txtSearch.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
        }

        val searchPlate = svSearch?.findViewById<ViewGroup>(
            resources.getIdentifier(
                "android:id/search_plate",
                null,
                null
            )
        )
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.bg_search_view)
        }

        svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                log("onQueryTextSubmit : query = $query")

                return false
            }

            // Case-insensitive substring match on the name or the package; for example, "MAP"
            // matches an app named "Maps", and an empty query matches every app.
            override fun onQueryTextChange(query: String): Boolean {
                log("onQueryTextChange : query = $query")

                appsListFilter.clear()
                appsListFilter.addAll(appsListFull.filter {
                    it.appName.lowercase(locale!!).contains(query.lowercase(locale!!)) ||
                            it.packageName.lowercase(locale!!).contains(query.lowercase(locale!!))
                })
                installedAppsAdapter?.notifyDataSetChanged()
                // Returning false leaves the SearchView's default handling in place.
                return false
            }
        })

        cbSelectAll?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (buttonView.isPressed) {
                CommonFunc.showInterstitialButtonClick(this)

                // Select-all covers every app, including those hidden by the current search.
                for (installedApps in appsListFilter) {
                    installedApps.state = isChecked
                    installedApps.isUserEdited = true
                }
                for (installedApps in appsListFull) {
                    installedApps.state = isChecked
                    installedApps.isUserEdited = true
                }

                installedAppsAdapter?.notifyDataSetChanged()

                mSessionManager?.putListObject("exclude_list", appsListFull as ArrayList<Any>)
            }
        }

        updateSelectAllCheckBox()

        return super.onCreateOptionsMenu(menu)
    }

    internal fun updateSelectAllCheckBox() {
        log("updateSelectAllCheckBox")

        // Nothing happens before the menu is created or while the list is empty; with an empty
        // list, isAllSelected would return true and tick the box.
        if (cbSelectAll == null || appsListFull.isEmpty()) return

        cbSelectAll?.isChecked = isAllSelected()
    }

    /**
     * Checks the full list, so the box is ticked only when every app is checked, whatever the
     * filter shows.
     */
    private fun isAllSelected(): Boolean {
        log("isAllSelected")

        for (installedApps in appsListFull) {
            if (!installedApps.state) {
                return false
            }
        }
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        log("onSharedPreferenceChanged : key = $key")

        when (key) {
            "exclude_list" -> {
                // Replaces the in-memory objects with freshly read ones, then repeats the current
                // search using the same match rule as onQueryTextChange.
                appsListFull.clear()
                appsListFull.addAll(mSessionManager?.getListObject("exclude_list", InstalledApps::class.java) as? ArrayList<InstalledApps> ?: ArrayList())

                appsListFilter.clear()
                appsListFilter.addAll(
                    appsListFull.filter {
                        it.appName.lowercase(locale!!)
                            .contains(svSearch!!.query.toString().lowercase(locale!!)) ||
                                it.packageName.lowercase(locale!!)
                                    .contains(svSearch!!.query.toString().lowercase(locale!!))
                    }
                )

                installedAppsAdapter?.notifyDataSetChanged()

                updateSelectAllCheckBox()
            }
        }
    }

    /**
     * Returns isUserEdited of the first saved entry with this package name, or false if there is
     * none.
     */
    internal fun getUserEdited(
        mPackageName: String,
        sharedPrefList: ArrayList<InstalledApps>
    ): Boolean {
        for (installedApps in sharedPrefList) {
            if (installedApps.packageName == mPackageName) {
                return installedApps.isUserEdited
            }
        }
        return false
    }

    /**
     * Sends each message to Logcat at error level and also records it as a Crashlytics log line.
     */
    private fun log(msg: String, throwable: Throwable? = null) {
        Log.e("ExcludeAppsActivity", msg, throwable)
        FirebaseCrashlytics.getInstance().log("E/ExcludeAppsActivity: $msg")
    }
}
