package evbetra.app.speakerlouder90

import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FloatingWidgetTest : AppTest() {
    private val spotify = "com.spotify.music"

    @Test
    fun widgetShowsOverRemoteEnabledAppsUnlessExcludedOrSwitchedOff() {
        idle()
        deviceEqualizer()
        val service = Robolectric.buildService(FloatingWidgetService::class.java).create().get()
        val wm = service.getSystemService(WindowManager::class.java)
        fun widgetOver(pkg: String): Int {
            val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            event.packageName = pkg
            event.className = "$pkg.MainActivity"
            shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain())
            service.onAccessibilityEvent(event)
            idle()
            val views = Shadow.extract<ShadowWindowManagerImpl>(wm).views
            return views.single { it.findViewById<View>(R.id.iv_quick_ball) != null }.visibility
        }
        assertEquals(View.VISIBLE, widgetOver(spotify))
        assertEquals(View.GONE, widgetOver("org.example.notes"))
        CommonFunc.addToExcludeList(prefs, spotify)
        idle()
        assertEquals(View.GONE, widgetOver(spotify))
        assertEquals(View.VISIBLE, widgetOver("com.google.android.apps.youtube.music"))
        prefs.putBoolean("floating_widget_state", false)
        idle()
        assertEquals(View.GONE, widgetOver("com.google.android.apps.youtube.music"))
    }

    @Test
    fun adEveryThirdCountNeverWithPremium() {
        assertEquals(listOf(false, false, true, false, false, true), List(6) { CommonFunc.countCal(prefs) })
        prefs.putBoolean("premiumpass", true)
        assertFalse(List(3) { CommonFunc.countCal(prefs) }.any { it } || CommonFunc.countCal(prefs, true))
    }

    @Test
    fun timedPassEndsAfter12HoursOrWithoutStoredTime() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        fun premiumAfter(minutesAgo: Int): Boolean {
            val then = Calendar.getInstance().apply { add(Calendar.MINUTE, -minutesAgo) }
            prefs.putString("currentTime", format.format(then.time))
            CommonFunc.timeCheck(prefs)
            return prefs.getBoolean("premiumpass")
        }
        assertTrue(premiumAfter(11 * 60 + 50))
        assertFalse(premiumAfter(12 * 60 + 10))
        prefs.putBoolean("premiumpass", true)
        prefs.putString("currentTime", "")
        CommonFunc.timeCheck(prefs)
        assertFalse(prefs.getBoolean("premiumpass"))
    }

    @Test
    fun remoteConfigDefaultsFeedTheWidgetAppRules() {
        FirebaseConstants.BUTTON_CLICK_COUNT = 0
        FirebaseConstants.SCREEN_OPEN_COUNT = 0
        FirebaseConstants.FLOATING_WIDGET_APPS = ""
        idle()
        assertEquals(3L, FirebaseConstants.BUTTON_CLICK_COUNT)
        assertEquals(2L, FirebaseConstants.SCREEN_OPEN_COUNT)
        val remote = prefs.getString("remote_config_apps_list")
        assertEquals(FirebaseConstants.FLOATING_WIDGET_APPS, remote)
        assertTrue(CommonFunc.getState(spotify, arrayListOf(), remote))
        assertFalse(CommonFunc.getState("org.example.notes", arrayListOf(), remote))
        // Only a user-edited local entry overrides the remote list
        assertFalse(CommonFunc.getState(spotify, arrayListOf(InstalledApps("", spotify, false, true)), remote))
        assertTrue(CommonFunc.getState(spotify, arrayListOf(InstalledApps("", spotify, false, false)), remote))
        assertTrue(CommonFunc.getState("org.example.notes", arrayListOf(InstalledApps("", "org.example.notes", true, true)), remote))
    }
}
