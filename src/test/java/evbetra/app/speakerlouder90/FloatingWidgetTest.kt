/*
 * Checks the floating widget service and the preference rules behind it: when the widget shows
 * over a foreground app, the booster dial, ad counting, the timed premium pass, remote config
 * defaults, volume keys and drop-to-exclude. Widget tests build the service with startWidget, then
 * report a foreground app through windowsOver. windowsOver feeds the service an accessibility
 * event and returns every overlay window the window manager holds, and widget picks the one
 * holding the quick ball. The other tests call CommonFunc directly and read results back from
 * prefs and FirebaseConstants, so each assertion sees the state left by the calls before it in the
 * same test.
 */
package evbetra.app.speakerlouder90

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import evbetra.app.speakerlouder90.ui.AnalogController
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FloatingWidgetTest : AppTest() {
    private val spotify = "com.spotify.music"

    /**
     * Runs idle and deviceEqualizer before the service exists, then builds it with Robolectric and
     * calls only onCreate; no start command is sent.
     */
    private fun startWidget(): FloatingWidgetService {
        idle()
        deviceEqualizer()
        return Robolectric.buildService(FloatingWidgetService::class.java).create().get()
    }

    /** Reports [pkg] as the foreground app and returns the overlay windows. */
    private fun FloatingWidgetService.windowsOver(pkg: String): List<View> {
        // The event mimics an app window coming to the front: package, a class name under it and a
        // source node are set, then the service's own handler is called directly.
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = pkg
        event.className = "$pkg.MainActivity"
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain())
        onAccessibilityEvent(event)
        idle()
        // The list comes from the shadow window manager, so it holds every view the service has
        // added, including the drop target as well as the widget.
        return Shadow.extract<ShadowWindowManagerImpl>(getSystemService(WindowManager::class.java)).views
    }

    /**
     * single throws unless exactly one window holds the quick ball, so a second widget window
     * would fail every test that uses this.
     */
    private fun List<View>.widget() = single { it.findViewById<View>(R.id.iv_quick_ball) != null }

    @Test
    fun widgetShowsOverRemoteEnabledAppsUnlessExcludedOrSwitchedOff() {
        // Spotify is on the remote app list and the notes app is not, so one service shows and
        // hides the widget as the reported app changes.
        val service = startWidget()
        fun widgetOver(pkg: String) = service.windowsOver(pkg).widget().visibility
        assertEquals(View.VISIBLE, widgetOver(spotify))
        assertEquals(View.GONE, widgetOver("org.example.notes"))
        // Excluding Spotify hides the widget for it alone; another app on the remote list still
        // gets the widget.
        CommonFunc.addToExcludeList(prefs, spotify)
        idle()
        assertEquals(View.GONE, widgetOver(spotify))
        assertEquals(View.VISIBLE, widgetOver("com.google.android.apps.youtube.music"))
        // With floating_widget_state false, even an app on the remote list gets the widget hidden.
        prefs.putBoolean("floating_widget_state", false)
        idle()
        assertEquals(View.GONE, widgetOver("com.google.android.apps.youtube.music"))
    }

    @Test
    fun boosterDialWorksBeforeTheMainScreenWasOpened() {
        // No main screen has run here, so the dial must work without the defaults MainActivity
        // stores on its first run.
        val dial = startWidget().windowsOver(spotify).widget().findViewById<AnalogController>(R.id.analog_booster)
        dial.progress = 21
        // Only a touch down is dispatched, and on that event the dial's progress of 21 is expected
        // in boostVAlue as 20.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(20, prefs.getInt("boostVAlue"))
    }

    @Test
    fun adEveryThirdCountNeverWithPremium() {
        // countCal returns true on every third call, here calls three and six of six.
        assertEquals(listOf(false, false, true, false, false, true), List(6) { CommonFunc.countCal(prefs) })
        // Once premiumpass is set no call returns true, including the ninth call, which would
        // otherwise be a third, and the call with true as second argument.
        prefs.putBoolean("premiumpass", true)
        assertFalse(List(3) { CommonFunc.countCal(prefs) }.any { it } || CommonFunc.countCal(prefs, true))
    }

    @Test
    fun timedPassEndsAfter12HoursOrWithoutStoredTime() {
        val format = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
        // Stores a start time the given minutes back, formatted as MM/dd/yyyy HH:mm:ss, runs
        // timeCheck and reports whether the pass survived.
        fun premiumAfter(minutesAgo: Int): Boolean {
            val then = Calendar.getInstance().apply { add(Calendar.MINUTE, -minutesAgo) }
            prefs.putString("currentTime", format.format(then.time))
            CommonFunc.timeCheck(prefs)
            return prefs.getBoolean("premiumpass")
        }
        // 11 h 50 min lies inside the 12-hour window and 12 h 10 min past it, so the cut-off falls
        // between these two.
        assertTrue(premiumAfter(11 * 60 + 50))
        assertFalse(premiumAfter(12 * 60 + 10))
        prefs.putBoolean("premiumpass", true)
        // An empty stored time counts as expired: the pass set just before is cleared.
        prefs.putString("currentTime", "")
        CommonFunc.timeCheck(prefs)
        assertFalse(prefs.getBoolean("premiumpass"))
    }

    @Test
    fun remoteConfigDefaultsFeedTheWidgetAppRules() {
        // The values are zeroed first so the assertions can only pass if the remote config
        // defaults are written again during idle.
        FirebaseConstants.BUTTON_CLICK_COUNT = 0
        FirebaseConstants.SCREEN_OPEN_COUNT = 0
        FirebaseConstants.FLOATING_WIDGET_APPS = ""
        idle()
        assertEquals(3L, FirebaseConstants.BUTTON_CLICK_COUNT)
        assertEquals(2L, FirebaseConstants.SCREEN_OPEN_COUNT)
        // The app list also lands in prefs under remote_config_apps_list, and getState takes it as
        // its third argument.
        val remote = prefs.getString("remote_config_apps_list")
        assertEquals(FirebaseConstants.FLOATING_WIDGET_APPS, remote)
        assertTrue(CommonFunc.getState(spotify, arrayListOf(), remote))
        assertFalse(CommonFunc.getState("org.example.notes", arrayListOf(), remote))
        // Only a user-edited local entry overrides the remote list
        assertFalse(CommonFunc.getState(spotify, arrayListOf(InstalledApps("", spotify, false, true)), remote))
        // A local entry whose fourth argument is false is ignored, so the remote list still makes
        // Spotify true; the next assertion shows an edited entry can switch on an app the remote
        // list lacks.
        assertTrue(CommonFunc.getState(spotify, arrayListOf(InstalledApps("", spotify, false, false)), remote))
        assertTrue(CommonFunc.getState("org.example.notes", arrayListOf(InstalledApps("", "org.example.notes", true, true)), remote))
    }

    @Test
    fun volumeKeysSwitchVolumeOnAndStepTheMusicStream() {
        val service = startWidget()
        val am = app.getSystemService(AudioManager::class.java)
        // The stream starts at 7 with volume_state off, so one key press must both switch volume
        // on and move the stream by a step.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        prefs.putBoolean("volume_state", false)
        val label = service.windowsOver(spotify).widget().findViewById<TextView>(R.id.tv_volume_value)
        // Protected: the system delivers it
        val onKey = FloatingWidgetService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        // Consumed, so the system does not step it again, and the key's release steps nothing
        assertEquals(true, onKey(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        onKey(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(prefs.getBoolean("volume_state"))
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC))
        // One step up from 7 gives 8, and the music stream is left unmuted.
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Dial at 50 * 8 / 15 + 1 = 27 of 51
        assertEquals("Volume 52", label.text.toString())
        // volume_state is turned off again so the down key is checked for turning it back on too,
        // here stepping 8 down to 7 and the label to 46.
        prefs.putBoolean("volume_state", false)
        onKey(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(prefs.getBoolean("volume_state"))
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume 46", label.text.toString())
    }

    @Test
    fun droppingTheBallOnTheTargetExcludesTheAppAndHidesTheWidget() {
        // The package is installed with the label Spotify so the exclusion toast can name it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = spotify
            applicationInfo = ApplicationInfo().apply { packageName = spotify; nonLocalizedLabel = "Spotify" }
        })
        val service = startWidget()
        val windows = service.windowsOver(spotify)
        val widget = windows.widget()
        // The drop target is its own overlay window, a TextView showing drop_to_exclude, found
        // among the windows the service added.
        val target = windows.single { (it as? TextView)?.text == app.getString(R.string.drop_to_exclude) }
        val ball = widget.findViewById<View>(R.id.iv_quick_ball)
        fun touch(action: Int, x: Int, y: Int) {
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
            idle()
        }
        // A down at (300, 200) and a move to (100, 100) start a drag, which makes the target
        // visible.
        touch(MotionEvent.ACTION_DOWN, 300, 200)
        touch(MotionEvent.ACTION_MOVE, 100, 100)
        assertEquals(View.VISIBLE, target.visibility)
        // The target's screen position anchors the drop point, so the point follows the layout
        // rather than fixed pixels.
        val loc = IntArray(2).also { target.getLocationOnScreen(it) }
        // The hit box: the ball window's corner within half the target's width of its left edge, in the band above it
        val x = loc[0] + ball.width / 2
        val y = loc[1] - target.measuredHeight / 2 + 2 * ball.height
        touch(MotionEvent.ACTION_MOVE, x, y)
        // Releasing over the target hides it, shows the toast, stores Spotify in exclude_list with
        // false third and true fourth argument, and hides the widget.
        touch(MotionEvent.ACTION_UP, x, y)
        assertEquals(View.GONE, target.visibility)
        assertEquals("Spotify ${app.getString(R.string.was_excluded)}", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(InstalledApps("", spotify, false, true)), prefs.getListObject("exclude_list", InstalledApps::class.java))
        assertEquals(View.GONE, widget.visibility)
    }

    @Test
    fun buttonClicksReachTheAdOnEveryThird() {
        // idle runs before BUTTON_CLICK_COUNT is set, since idling writes the remote config
        // defaults back, as the remote config test shows.
        idle()
        FirebaseConstants.BUTTON_CLICK_COUNT = 3
        var calls = 0
        val callback = object : AdMobManager.InterstitialCallback {
            override fun onAdComplete() { calls++ }
        }
        // Each click reports the click counter after the call together with how many times the
        // callback has run so far.
        fun click(): Pair<Int, Int> {
            CommonFunc.showInterstitialButtonClick(app, callback)
            return Constants.CURRENT_BUTTON_CLICK_COUNT to calls
        }
        // No ad loads, so AdMobManager releases the third click at once too
        assertEquals(listOf(1 to 1, 2 to 2, 0 to 3), List(3) { click() })
        // A premium user sees no ad, and the caller still goes on
        prefs.putBoolean("premiumpass", true)
        // With premiumpass set the counter wraps the same way and the callback count runs on from
        // 3 to 6.
        assertEquals(listOf(1 to 4, 2 to 5, 0 to 6), List(3) { click() })
    }
}
