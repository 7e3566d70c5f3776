/*
 * A singleton of helpers that handles overlay, accessibility and notification permission checks,
 * paces interstitial ads, and tracks an ad-free pass in shared preferences. Per-package enable
 * states come first from user-edited entries in the stored "exclude_list" and otherwise from a
 * JSON string holding a "list" array. Ad pacing keeps counters in Constants fields: each call
 * increments the counter, and it resets once it reaches a threshold read from FirebaseConstants.
 * countCal and timeCheck share the "premiumpass", "pass_type", "count", "currentTime" and
 * "WatchAd" preference keys. While "pass_type" is set, countCal hands off to timeCheck, which
 * decides whether the pass still holds.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

object CommonFunc {
    /**
     * These are request codes for startActivityForResult in askAccessibilityPermissions. Their
     * values differ so the two settings screens can be told apart when they return.
     */
    const val ACCESSIBILITY_PERMISSION = 0b1100111
    const val SCREEN_OVERLAY_PERMISSION = 0b1100110
    var isAppStart = false
    var appStartVolLevel = false


    /**
     * Returns the "enable_state" of the first entry in the "list" array whose "package_name"
     * equals mPackageName. An empty string, a missing "list" or no match gives false. Malformed
     * JSON, or a matching entry that lacks a key, throws JSONException. For example,
     * {"list":[{"package_name":"a.b","enable_state":true}]} with "a.b" gives true.
     */
    private fun getStateFirebase(mPackageName: String, firebaseList: String): Boolean {
        var state = false
        if (firebaseList.isNotEmpty()) {
            val jsonObject = JSONObject(firebaseList)
            if (jsonObject.has("list")) {
                val jsonArr = jsonObject.getJSONArray("list")
                for (i in 0 until jsonArr.length()) {
                    val data = jsonArr.getJSONObject(i)
                    if (data.getString("package_name") == mPackageName) {
                        state = data.getBoolean("enable_state")
                        break
                    }
                }
            }
        }
        return state
    }


    /**
     * Returns the incremented count, which the caller must store back. With targetClick 3, counts
     * go 0→1 and 1→2 without an ad, then 2→3 shows an ad and returns 0. A targetClick of 0 or less
     * shows the ad on every call. Below the threshold onAdComplete runs at once so the caller
     * continues without an ad. If ApplicationGlobal.instance or adMobManager is null at the
     * threshold, no ad shows and the callback is not called.
     */
    private fun interstitialClickCount(
        context: Context?,
        currentClick: Int,
        targetClick: Int,
        interstitialCallback: AdMobManager.InterstitialCallback? = null
    ): Int {
        var count = currentClick
        count += 1
        log("buttonClickCountCal : targetClick = $targetClick : currentClick = $count")
        if (count >= targetClick) {
            count = 0
            ApplicationGlobal.instance?.adMobManager?.apply {
                if (interstitialCallback == null) showInterstitial(context)
                else showInterstitial(context, interstitialCallback)
            }
        } else interstitialCallback?.onAdComplete()

        return count
    }

    /**
     * Logs at error level to logcat and also to the Crashlytics log, so the message is attached to
     * later crash reports.
     */
    private fun log(msg: String, throwable: Throwable? = null) {
        Log.e(CommonFunc::class.java.simpleName, msg, throwable)
        FirebaseCrashlytics.getInstance().log("E/${CommonFunc::class.java.simpleName}: $msg")
    }


    /**
     * Marks every stored entry for mPackageName as state false and isUserEdited true, so getState
     * prefers it over the JSON list. If no entry matches, a new one is appended. The whole list is
     * then rewritten under "exclude_list".
     */
    fun addToExcludeList(mSharedPrefManager: SharedPrefManager, mPackageName: String) {
        val list =
            mSharedPrefManager.getListObject("exclude_list", InstalledApps::class.java) as? ArrayList
                ?: arrayListOf()

        var packageExists = false
        @Suppress("UNCHECKED_CAST")
        for (installedApp in list as ArrayList<InstalledApps>) {
            if (installedApp.packageName == mPackageName) {
                installedApp.state = false
                installedApp.isUserEdited = true
                packageExists = true
            }
        }

        // If the package name is not found in the list, add a new entry
        if (!packageExists) {
            val installedApp = InstalledApps("", mPackageName, false, true)
            list.add(installedApp)
        }

        mSharedPrefManager.putListObject("exclude_list", list)
    }

    /**
     * Shows an OK/Cancel dialog: success receives true for OK and false for Cancel. Dismissing it
     * by back press or an outside tap, which is possible only when cancelable is true, calls
     * neither.
     */
    fun alert(
        context: Context,
        msg: String? = "",
        title: String = "",
        cancelable: Boolean = false,
        success: ((Boolean) -> Unit)? = null
    ) {
        val al = AlertDialog.Builder(context)
            .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_contact))
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(cancelable)
            .setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                success?.invoke(true)
                dialog.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                success?.invoke(false)
            }
        al.create().show()
    }

    /**
     * Works like alert, but each button has its own no-argument callback instead of a Boolean.
     */
    fun alert2(
        context: Context,
        msg: String? = "",
        title: String = "",
        cancelable: Boolean = false,
        positive: (() -> Unit)? = null,
        negative: (() -> Unit)? = null
    ) {
        val al = AlertDialog.Builder(context)
            .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_contact))
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(cancelable)
            .setPositiveButton(context.getString(R.string.ok)) { dialog, _ ->
                positive?.invoke()
                dialog.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                negative?.invoke()
            }
        al.create().show()
    }

    /**
     * Prompts for at most one permission per call, overlay first, so accessibility is asked for
     * only once overlay is granted. It does nothing below API 22. OK opens the matching settings
     * screen with its request code; Cancel only closes the dialog.
     */
    fun askAccessibilityPermissions(context: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return
        if (!isOverlayPermission(context)) {
            alert(context, context.getString(R.string.pm_overlay), success = {
                if (it) context.startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName)
                    ),
                    SCREEN_OVERLAY_PERMISSION
                )
            })
        } else if (!isAccessibilityPermission(context)) {
            alert(context, context.getString(R.string.pm_accessibility), success = {
                if (it) context.startActivityForResult(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    ACCESSIBILITY_PERMISSION
                )
            })
        }
    }

    /**
     * An active "premiumpass" returns false even when isFirstTime is true. With "pass_type" set,
     * only timeCheck runs and "count" is left alone. Otherwise every third call resets the counter
     * and returns true: stored 0→1 false, 1→2 false, 2→0 true. When there is no premium pass,
     * isFirstTime forces true. With a null sessionManager the count is always 1, so the result is
     * false unless isFirstTime.
     */
    fun countCal(sessionManager: SharedPrefManager?, isFirstTime: Boolean = false): Boolean {
        var adShow = false
        if (sessionManager != null && sessionManager.getBoolean("premiumpass")) {
            return false
        } else {
            if (sessionManager != null && sessionManager.getBoolean("pass_type")) {
                timeCheck(sessionManager)
            } else {
                var count = (sessionManager?.getInt("count", 0) ?: 0) + 1
                if (count == 3) {
                    adShow = true
                    count = 0
                }
                Log.e("2121212", "countCal: ${count}")
                sessionManager?.putInt("count", count)
            }
        }
        return if (isFirstTime) {
            true
        } else {
            adShow
        }

    }

    /**
     * Builds a non-cancelable loading dialog with msg in tv_msg. It is not shown; the caller must
     * show it and dismiss it.
     */
    fun getProgressAlertDialog(context: Context, msg: String): androidx.appcompat.app.AlertDialog {
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        val holder: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_data_loading, null)
        val tv = holder.findViewById<TextView>(R.id.tv_msg)
        tv.text = msg
        builder.setView(holder).setCancelable(false)
        return builder.create()
    }

    /**
     * Only entries with isUserEdited set can override. The first such entry for the package
     * supplies the state; otherwise the result comes from the JSON list.
     */
    fun getState(
        mPackageName: String,
        sharedPrefList: ArrayList<InstalledApps>,
        firebaseList: String
    ): Boolean {
        return sharedPrefList.find { it.packageName == mPackageName && it.isUserEdited }?.state
            ?: getStateFirebase(mPackageName, firebaseList)
    }

    /**
     * Checks whether the enabled-services setting contains "package/FloatingWidgetService
     * canonical name" as a case-sensitive substring. A null setting gives false.
     */
    fun isAccessibilityPermission(context: Context): Boolean {
        var accessibilityEnabled = false
        val service = context.packageName + "/" + FloatingWidgetService::class.java.canonicalName
        try {
            val accessibilityManager =
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
            if (accessibilityManager != null) {
                if (accessibilityManager.contains(service, false)) {
                    accessibilityEnabled = true
                }
            }
        } catch (e: Settings.SettingNotFoundException) {
        }
        return accessibilityEnabled
    }

    /**
     * Splits enabled_notification_listeners on ':' and returns true as soon as one parsed
     * component belongs to this app. Entries that fail to parse are skipped. A null or empty
     * setting gives false, and any version below API 22 gives true.
     */
    fun isNotificationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return true
        val pkgName: String = context.packageName
        val flat = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        )
        if (!TextUtils.isEmpty(flat)) {
            val names =
                flat.split(":")
            for (name in names) {
                val cn = ComponentName.unflattenFromString(name)
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Before API 23 there is no runtime overlay grant, so the method returns true.
     */
    fun isOverlayPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else Settings.canDrawOverlays(
            context
        )
    }

    /**
     * Adds a vertical list_divider decoration. The !! throws if the drawable cannot be loaded, and
     * calling this twice on one RecyclerView adds two dividers.
     */
    fun setRecyclerViewDivider(
        context: Context,
        recyclerView: androidx.recyclerview.widget.RecyclerView
    ) {
        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.list_divider
            )!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
    }


    fun showInterstitialButtonClick(
        context: Context?,
        interstitialCallback: AdMobManager.InterstitialCallback? = null
    ) {
        // The button-click counter is kept separate from the screen-open counter, so the two paces
        // do not affect each other.
        Constants.CURRENT_BUTTON_CLICK_COUNT = interstitialClickCount(
            context,
            Constants.CURRENT_BUTTON_CLICK_COUNT,
            FirebaseConstants.BUTTON_CLICK_COUNT.toInt(),
            interstitialCallback
        )
    }

    fun showInterstitialScreenOpen(
        context: Context,
        interstitialCallback: AdMobManager.InterstitialCallback? = null
    ) {
        Constants.CURRENT_SCREEN_OPEN_COUNT = interstitialClickCount(
            context,
            Constants.CURRENT_SCREEN_OPEN_COUNT,
            FirebaseConstants.SCREEN_OPEN_COUNT.toInt(),
            interstitialCallback
        )
    }

    /**
     * Shows a cancelable, message-only dialog whose single OK button just dismisses it.
     */
    fun supportDialog(activity: Activity) {
        val alert = AlertDialog.Builder(activity)
        alert.setIcon(activity.getDrawable(R.drawable.ic_contact))
        alert.setTitle(activity.resources.getString(R.string.app_name))
        alert.setMessage(activity.resources.getString(R.string.support_msg))
        alert.setCancelable(true)
        alert.setPositiveButton(activity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        alert.create().show()
    }

    /**
     * Parses "currentTime" as "MM/dd/yyyy HH:mm:ss" in Locale.US. A missing or unparseable value
     * leaves d1 null, which ends the pass and sets "WatchAd".
     */
    fun timeCheck(sessionManager: SharedPrefManager?) {
        var d1: Date? = null
        try {
            val dateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
            val currentTimeString = sessionManager?.getString("currentTime") ?: ""
            val currentTime = dateFormat.parse(currentTimeString)
            d1 = currentTime
        } catch (e: ParseException) {
            e.printStackTrace()
        }


        if (d1 == null) {
            sessionManager?.putBoolean("premiumpass", false)
            sessionManager?.putBoolean("WatchAd", true)
        } else {
            val cal1 = Calendar.getInstance()
            val d2 = cal1.time
            // Gives the elapsed milliseconds from the stored time to now; the value is negative if
            // the stored time is in the future.
            val diff = d2.time - d1.time
            // hours and minutes are the remainder after whole days
            val hours = diff % (1000 * 60 * 60 * 24) / (1000 * 60 * 60)
            val minutes = diff % (1000 * 60 * 60) / (1000 * 60)
            val days = diff / (1000 * 60 * 60 * 24)
            // The pass holds while less than 12 hours have elapsed. For example, 11h59m gives days
            // 0 and hours 11, so the pass stays; exactly 12h gives hours 12, which clears the pass
            // and "pass_type". A future stored time makes hours and minutes negative, which also
            // keeps the pass.
            if (days <= 0 && (hours < 12 || minutes < 0)) {
                sessionManager?.putBoolean("premiumpass", true)
                sessionManager?.putBoolean("WatchAd", false)
            } else {
                sessionManager?.putBoolean("WatchAd", true)
                sessionManager?.putBoolean("pass_type", false)
                sessionManager?.putBoolean("premiumpass", false)
            }
        }
    }

}
