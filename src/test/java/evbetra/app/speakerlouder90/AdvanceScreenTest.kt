/*
 * Robolectric tests of the Advance tab. Each test starts from AppTest's fresh state and emulated
 * device equalizer, builds MainActivity, and usually switches to the Advance tab. The tests drive
 * that tab's views directly: clicks, a dial given a progress and then a touch, or a band whose
 * change listener is called as a user drag would call it. After each action the main looper is
 * idled, then the test checks stored preferences, stream volume, state drawables, toasts, dialogs
 * and notifications. When serviceRunning registers a bound SpeakerBoostService, the tests also
 * check the equalizer held by Settings.
 */
package evbetra.app.speakerlouder90

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.audiofx.Equalizer
import android.media.session.MediaController
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import java.lang.reflect.Proxy
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.ext.updateNotification
import evbetra.app.speakerlouder90.service.NotificationListener
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.ui.AnalogController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AdvanceScreenTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the current controller on each use, so it is only valid after openAdvance or startMain
     * has assigned it.
     */
    private val main get() = controller.get()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * The five band bars in band order: index i is equalizer band i and preference "equ_(i+1)".
     */
    private val bars = intArrayOf(R.id.sb_1, R.id.sb_2, R.id.sb_3, R.id.sb_4, R.id.sb_5)

    private fun openAdvance() {
        controller = startMain()
        click(R.id.tv_advance)
    }

    /**
     * Looks up views inside the fragment tagged "advance"; the !! fails the test if MainActivity
     * has not added it.
     */
    private fun <T : View> view(id: Int): T = main.supportFragmentManager.findFragmentByTag("advance")!!.requireView().findViewById(id)
    /**
     * Clicks through the activity's view tree, which includes both fragments, then idles so posted
     * work such as fragment commits has run before the asserts.
     */
    private fun click(id: Int) = main.findViewById<View>(id).performClick().also { idle() }
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Robolectric records the resource id each drawable was created from, so the state icons can
     * be compared with R.drawable ids.
     */
    private fun image(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId

    /**
     * Sets the progress first, then dispatches one ACTION_DOWN at the origin, so whatever the dial
     * does on touch runs with that progress. boosterDialSnapsBackToTheCap shows the touch can
     * change it.
     */
    private fun turnDial(id: Int, progress: Int) {
        val dial = view<AnalogController>(id).apply { this.progress = progress }
        val t = SystemClock.uptimeMillis()
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idle()
    }

    /**
     * Calls the listener by hand with fromUser = true, as a user drag would.
     */
    private fun moveBand(id: Int, progress: Int) {
        val bar = view<SeekBar>(id).apply { this.progress = progress }
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
        idle()
    }

    @Test
    fun equalizerOnAndOffResetsBandsToDeviceDefaults() {
        openAdvance()
        click(R.id.tv_equalizer_on)
        assertTrue(prefs.getBoolean("eq_state"))
        assertEquals(R.drawable.button_on, image(R.id.iv_equalizer_state))

        // The stored bands are changed before Off to show that Off overwrites them with the device
        // defaults.
        prefs.putInt("equ_1", 900)
        prefs.putInt("equ_2", -700)
        click(R.id.tv_equalizer_off)
        assertFalse(prefs.getBoolean("eq_state"))
        assertEquals(R.drawable.button_off, image(R.id.iv_equalizer_state))
        // The state colour spans both labels
        assertEquals(view<View>(R.id.tv_equalizer_off).width * 2, view<View>(R.id.iv_equalizer_state).width)
        // These are deviceEqualizer's default levels. A bar shows level minus rangeLow: 300 -
        // (-1500) = 1800.
        val device = intArrayOf(0, 0, 0, 0, 300)
        for (i in 0..4) {
            assertEquals(device[i], prefs.getInt("default_eq_${i + 1}"))
            assertEquals(device[i], prefs.getInt("equ_${i + 1}"))
            assertEquals(device[i] + 1500, view<SeekBar>(bars[i]).progress)
        }
    }

    @Test
    fun movingABandStoresItsLevelAndSwitchesTheEqualizerOn() {
        openAdvance()
        // Progress 2000 maps to a level of 2000 - 1500 = 500 millibels.
        moveBand(R.id.sb_1, 2000)
        assertEquals(500, prefs.getInt("equ_1"))
        assertTrue(prefs.getBoolean("eq_state"))
        assertEquals(R.drawable.button_on, image(R.id.iv_equalizer_state))
    }

    /** The boost service is already running, so MainActivity binds to it on start. */
    private fun serviceRunning() {
        // Creates the service and its binder, answers bind requests for this intent with that
        // binder, and lists the service as running.
        val intent = Intent(app, SpeakerBoostService::class.java)
        val binder = Robolectric.buildService(SpeakerBoostService::class.java, intent).create().get().onBind(intent)
        val name = ComponentName(app, SpeakerBoostService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = name }))
    }

    @Test
    fun bandsReachTheServiceEqualizer() {
        serviceRunning()
        openAdvance()
        moveBand(R.id.sb_1, 2000)
        assertEquals(500, prefs.getInt("equ_1"))
        // The band reaches the equalizer held by Settings through the bound service.
        assertEquals(500, eq.getBandLevel(0).toInt())
    }

    @Test
    fun storedBandsReachTheServiceOnceConnected() {
        prefs.putBoolean("eq_state", true)
        // Each band stores a default of 0 and a level of 100 × i, so bands 1 to 5 hold 100, 200,
        // 300, 400 and 500.
        for (i in 1..5) prefs.putInt("default_eq_$i", 0).also { prefs.putInt("equ_$i", 100 * i) }
        serviceRunning()
        startMain()
        // No tab is opened: the levels come only from what onServiceConnected sends.
        assertEquals(List(5) { 100 * (it + 1) }, List(5) { eq.getBandLevel(it.toShort()).toInt() })
    }

    @Test
    fun equalizerRangeAndBandLabels() {
        deviceEqualizer()
        // Centre frequencies are given in milliHz: 60_000 is 60 Hz, and 3_600_000 is 3600 Hz,
        // which is labelled "3.6KHz".
        val centres = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)
        centres.forEachIndexed { band, milliHz -> eq.setParameter(intArrayOf(Equalizer.PARAM_CENTER_FREQ, band), intArrayOf(milliHz)) }
        openAdvance()
        // Each bar spans rangeHigh - rangeLow = 1500 - (-1500) = 3000.
        assertEquals(List(5) { 3000 }, bars.map { view<SeekBar>(it).max })
        val labels = listOf(R.id.tv_sb_1, R.id.tv_sb_2, R.id.tv_sb_3, R.id.tv_sb_4, R.id.tv_sb_5).map { text(it) }
        assertEquals(listOf("60Hz", "230Hz", "910Hz", "3.6KHz", "14KHz"), labels)
    }

    @Test
    fun volumeDialSetsStreamVolumeAndOffOnMutes() {
        openAdvance()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Progress 26 is applied as 25 of 50 steps, so the stream gets max × 25 / 50 and the label
        // reads 50.
        turnDial(R.id.analog_volume, 26)
        assertEquals(max * 25 / 50, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("${main.getString(R.string.volume)} 50", text(R.id.tv_volume_value))
        assertTrue(prefs.getBoolean("volume_state"))

        click(R.id.tv_volume_off)
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(prefs.getBoolean("volume_state"))
        click(R.id.tv_volume_on)
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(prefs.getBoolean("volume_state"))
    }

    @Test
    fun boosterDialSnapsBackToTheCap() {
        openAdvance()
        // Asking for 35 leaves the dial at 31, the same one-step offset as the volume dial, and 30
        // steps reads 60.
        turnDial(R.id.analog_booster, 35)
        assertEquals(31, view<AnalogController>(R.id.analog_booster).progress)
        assertEquals("${main.getString(R.string.booster)} 60", text(R.id.tv_booster_value))
        // The boost applied may not pass the cap: 30 of 50 slider steps is "maximumBoost2" 60 %
        assertEquals(30, prefs.getInt("boostVAlue"))
    }

    @Test
    fun boosterOffAndOnNeedsVolumeOn() {
        openAdvance()
        click(R.id.tv_volume_on)
        click(R.id.tv_booster_off)
        // The default of true means only a stored false passes this check.
        assertFalse(prefs.getBoolean("booster_state", true))
        assertEquals(R.drawable.button_off, image(R.id.iv_boost_state))

        click(R.id.tv_volume_off)
        // With volume off, turning the booster on is refused with a toast, and the stored state
        // stays off.
        click(R.id.tv_booster_on)
        assertEquals(main.getString(R.string.e_volume_off), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("booster_state", true))

        click(R.id.tv_volume_on)
        click(R.id.tv_booster_on)
        assertTrue(prefs.getBoolean("booster_state", true))
        assertEquals(R.drawable.button_on, image(R.id.iv_boost_state))
    }

    @Test
    fun playerAsksForNotificationAccessWithoutIt() {
        controller = startMain()
        // Not over the Basic tab: when the player is shown
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        click(R.id.tv_advance)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(main.getString(R.string.pm_notification), shadowOf(dialog).message.toString())
        // Accepting the dialog opens the system's notification listener settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun playerDrivesTheActiveMediaSession() {
        // Notification access is granted by listing NotificationListener's flattened name in the
        // secure setting.
        Settings.Secure.putString(
            app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString()
        )
        val player = MediaController(app, MediaSession(app, "player").sessionToken)
        // Robolectric's session binder does nothing: record what the transport controls send it
        val calls = mutableListOf<String>()
        val binder = ISessionController::class.java.let { type ->
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> calls += method.name; null }
        }
        // Reflection replaces the controller's private session binder with the recording proxy.
        MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }.set(player, binder)
        shadowOf(player).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song A").build())
        shadowOf(app.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager).addController(player)

        openAdvance()
        assertEquals("Song A", text(R.id.tv_music_title))
        // With no playback state the first click sends play. Once the state is PLAYING, the second
        // click sends pause.
        click(R.id.iv_play_pause)
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        click(R.id.iv_play_pause)
        click(R.id.iv_next)
        // Only transport commands are compared; the proxy also records other calls.
        assertEquals(listOf("play", "pause", "next"), calls.filter { it in setOf("play", "pause", "next") })
    }

    @Test
    fun notificationAlwaysOrOnlyWhileBoostIsActive() {
        // With no stored "notification", the mode is 1: notify only while boost is active.
        assertEquals(1, Options.getNotify(prefs))
        prefs.putString("notification", "1")
        assertEquals(0, Options.getNotify(prefs))
        openAdvance()
        // Mode 0 posts a notification even though no boost is active.
        main.updateNotification()
        assertEquals(1, notifications.size)

        prefs.putString("notification", "0")
        assertEquals(1, Options.getNotify(prefs))
        main.updateNotification()
        assertTrue(notifications.isEmpty())
        // Volume on and a boost dial of 11 make boost active, which brings the notification back
        // under mode 1.
        click(R.id.tv_volume_on)
        turnDial(R.id.analog_booster, 11)
        assertEquals(1, notifications.size)
        click(R.id.tv_booster_off)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun removeAdsButtonHiddenOnlyForPremium() {
        openAdvance()
        prefs.putBoolean("premiumpass", true)
        // The changed premium flag is read back through this pause and resume cycle.
        controller.pause().resume().postResume().also { idle() }
        assertEquals(View.GONE, view<View>(R.id.btn_removeAds).visibility)
        prefs.putBoolean("premiumpass", false)
        controller.pause().resume().postResume().also { idle() }
        assertEquals(View.VISIBLE, view<View>(R.id.btn_removeAds).visibility)
    }
}
