/*
 * Drives the launcher splash, the main screen with its basic and advance tabs, the stop screen,
 * the premium offer and SpeakerBoostService through Robolectric, checking what each stores in
 * prefs and in the Settings singleton. Helpers reach views inside the fragment tagged basic, move
 * the boost bar through its change listener, and walk the view tree for visible text. Billing runs
 * against BillingClient, whose testProducts and testPurchases lists a test fills before the screen
 * starts and whose answers are posted to the main looper, so each billing step is followed by
 * idle. Steps on a timer are reached by moving the main looper clock with idleMs.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.activities.StopBoostActivity
import evbetra.app.speakerlouder90.service.SpeakerBoostService
import evbetra.app.speakerlouder90.utils.AppConstants
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class MainScreenTest : AppTest() {
    /**
     * Product JSON for the premium SKU priced $ 1.49, which the offer and the purchase lookup read
     * once it is added to testProducts.
     */
    private val passJson = """{"productId":"${AppConstants.IAP_PREMIUM_ID}","price":"$ 1.49"}"""

    /**
     * Moves the main looper clock forward and runs what falls due by then, which is how the splash
     * delay and the stop delay are reached.
     */
    private fun idleMs(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Throws if no fragment has the tag, so a renamed tag fails the test at once.
     */
    private fun MainActivity.frag(tag: String) = supportFragmentManager.findFragmentByTag(tag)!!
    private fun <T : View> MainActivity.basic(id: Int): T = frag("basic").requireView().findViewById(id)
    private fun MainActivity.text(id: Int) = basic<TextView>(id).text.toString()
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Calls the bar's listener directly with fromUser true, as a finger drag would, so the
     * screen's own handling of the value, its clamp included, is what gets tested.
     */
    private fun MainActivity.dragBoost(to: Int) {
        val bar = basic<SeekBar>(R.id.sb_boost)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, to, true)
        idle()
    }

    /**
     * Collects the text of each TextView actually shown, descending into groups; a hidden parent
     * cuts off its whole subtree and empty texts are skipped.
     */
    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    // The README's start command: Application, launcher activity, main screen, and what it shows
    @Test
    fun launcherSplashOpensMainAfterThreeSeconds() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        // A splash left by back before the three seconds opens nothing
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup().destroy()
        idleMs(3000)
        assertNull(shadowOf(app).nextStartedActivity)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // At 2900 ms nothing has started; the further 100 ms reaches the three-second mark, when
        // MainActivity is started and the splash finishes.
        idleMs(2900)
        assertNull(shadowOf(app).nextStartedActivity)
        idleMs(100)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        deviceEqualizer()
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get().also { idle() }
        val shown = shownTexts(main.window.decorView)
        // The printed texts and any open dialog are only for reading the output; the assertion
        // checks just the volume and booster labels.
        println("Main screen shows: " + shown.joinToString(" | "))
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog over it: " + shadowOf(it).message)
        }
        assertTrue(shown.containsAll(listOf(main.getString(R.string.volume), main.getString(R.string.booster))))
    }

    @Test
    fun mainStoresFirstRunDefaultsWithoutOverwriting() {
        startMain()
        // First run writes maximumBoost2 as 60 and notification as 0, both as strings.
        assertEquals("60", prefs.getString("maximumBoost2"))
        assertEquals("0", prefs.getString("notification"))
        prefs.putString("maximumBoost2", "80")
        prefs.putString("notification", "1")
        // A second launch finds the edited values and keeps them.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("80", prefs.getString("maximumBoost2"))
        assertEquals("1", prefs.getString("notification"))
    }

    @Test
    fun volumeBarSetsMusicVolume() {
        val main = startMain().get()
        // Setting progress without a drag still moves the stream: 40 of 100 becomes max * 40 / 100
        // whole steps, 6 when the max is 15.
        main.basic<SeekBar>(R.id.sb_volume).progress = 40
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("40", main.text(R.id.tv_volume_value))
    }

    @Test
    fun boostDragIsClampedAndStartsService() {
        val main = startMain().get()
        // 80 is past the default cap of 60, so bar, label and boostVAlue2 all read 60 and the
        // applied boost is 60 × 15 = 900.
        main.dragBoost(80)
        assertEquals(60, main.basic<SeekBar>(R.id.sb_boost).progress)
        assertEquals("60", main.text(R.id.tv_boost_value))
        assertEquals(60, prefs.getInt("boostVAlue2"))
        assertEquals(900, Settings.getInstance().boostValue)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun stopOpensStopScreenAndTurnsBoostOffLater() {
        val main = startMain().get()
        main.dragBoost(50)
        // Clears the service start the drag recorded, so later checks see only what the stop
        // button causes.
        shadowOf(app).clearStartedServices()
        // Stop opens the stop screen at once but keeps boostVAlue2 at 50 and stops no service
        // until 500 ms later, when the boost drops to 0, turns inactive and the service is
        // stopped.
        main.basic<View>(R.id.btn_stop).performClick()
        assertEquals(StopBoostActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(50, prefs.getInt("boostVAlue2"))
        assertNull(shadowOf(app).nextStoppedService)
        idleMs(500)
        assertEquals(0, prefs.getInt("boostVAlue2"))
        assertFalse(Settings.getInstance().isBoostActive)
        assertEquals(SpeakerBoostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun stopScreenBackGivesResultAndCloseFinishes() {
        val back = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()
        // Back sets RESULT_OK with on_back true in the result intent and finishes; the close
        // button only finishes.
        back.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        assertTrue(shadowOf(back).resultIntent.getBooleanExtra("on_back", false))
        assertTrue(back.isFinishing)
        val close = Robolectric.buildActivity(StopBoostActivity::class.java).setup().get()
        close.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(close.isFinishing)
    }

    @Test
    fun tabsSwitchFragmentsAndHighlightTheShownOne() {
        val controller = startMain()
        // A tab counts as highlighted when its background is a ColorDrawable in theme_blue; any
        // other drawable type makes the cast throw.
        fun MainActivity.highlighted() = listOf(R.id.tv_basic, R.id.tv_advance)
            .filter { (findViewById<View>(it).background as ColorDrawable).color == getColor(R.color.theme_blue) }
        var main = controller.get()
        assertEquals(listOf(R.id.tv_basic), main.highlighted())
        main.findViewById<View>(R.id.tv_advance).performClick()
        idle()
        assertFalse(main.frag("advance").isHidden)
        assertTrue(main.frag("basic").isHidden)
        // After recreate the advance tab is still highlighted, so the chosen tab survives the
        // activity being rebuilt.
        main = controller.recreate().get()
        assertEquals(listOf(R.id.tv_advance), main.highlighted())
        main.findViewById<View>(R.id.tv_basic).performClick()
        idle()
        assertTrue(main.frag("advance").isHidden)
        assertFalse(main.frag("basic").isHidden)
        assertEquals(listOf(R.id.tv_basic), main.highlighted())
    }

    @Test
    fun premiumOfferShowsDefaultPriceAndBuysNothing() {
        val main = startMain().get()
        // Before any product is known, the offer dialog shows PREMIUM_DEFAULT_PRICE.
        main.basic<View>(R.id.btn_removeAds).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains(AppConstants.PREMIUM_DEFAULT_PRICE))
        BillingClient.testProducts.add(SkuDetails(passJson))
        // With the product known, the buy button stores its price as premium_price; BillingClient
        // answers USER_CANCELED for a known product nobody owns, so premiumpass stays false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$ 1.49", prefs.getString("premium_price"))
        assertFalse(prefs.getBoolean("premiumpass", false))
    }

    @Test
    fun passInPurchaseHistoryUnlocksPremiumAndIsAcknowledged() {
        // The store's history is trusted as it stands; only a new purchase has its signature checked
        BillingClient.testProducts.add(SkuDetails(passJson))
        // The purchase token t is what acknowledgePurchase matches against.
        val owned = Purchase("""{"productId":"${AppConstants.IAP_PREMIUM_ID}","purchaseToken":"t"}""", "c2lnbmVk")
        BillingClient.testPurchases.add(owned)
        // The history query during startup finds the pass, which sets premiumpass and hides the
        // banner and the remove-ads button.
        val main = startMain().get()
        assertTrue(prefs.getBoolean("premiumpass", false))
        assertEquals(View.GONE, main.findViewById<View>(R.id.fl_ad_mob_banner).visibility)
        assertEquals(View.GONE, main.basic<View>(R.id.btn_removeAds).visibility)
        // Buying an owned item gets ITEM_ALREADY_OWNED together with that purchase, and the screen
        // acknowledges it in response.
        main.startInAppPurchasing(AppConstants.IAP_PREMIUM_ID)
        idle()
        assertTrue(owned.isAcknowledged)
    }

    @Test
    fun userManualShowsItsTipsOneAtATimeOnlyOnce() {
        // Finds views under the content root whose text contains the given string.
        fun MainActivity.onScreen(text: Int) = ArrayList<View>().also {
            findViewById<View>(android.R.id.content).findViewsWithText(it, getString(text), View.FIND_VIEWS_WITH_TEXT)
        }
        val main = startMain().get()
        assertEquals(1, main.onScreen(R.string.um_intercom).size)
        assertTrue(main.onScreen(R.string.um_settings).isEmpty())
        // next dismisses the intercom tip and shows the settings tip in its place.
        main.onScreen(R.string.next).single().performClick()
        assertTrue(main.onScreen(R.string.um_intercom).isEmpty())
        assertEquals(1, main.onScreen(R.string.um_settings).size)
        // A dismissed tip is not shown again on the next start
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(again.onScreen(R.string.um_intercom).isEmpty())
        assertEquals(1, again.onScreen(R.string.um_settings).size)
    }

    @Test
    fun volumeAndBoostRules() {
        // vol_level 33 is stored while the stream sits at 6, so the two sources give different
        // answers.
        val vol = SystemVol.getInstance(audio, prefs)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        prefs.putInt("vol_level", 33)
        CommonFunc.appStartVolLevel = true
        // With appStartVolLevel set the first call derives the level from the stream, 50 * 6 / 15
        // = 20 when the max is 15; the next call returns the stored 33.
        assertEquals(50 * 6 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), vol.updateUI())
        assertEquals(33, vol.updateUI())

        prefs.putString("maximumBoost2", "75")
        val boost = SystemBoost.getInstance(Settings.getInstance(), prefs)
        // maximumBoost2 at 75 cuts 90 to 75; 30 passes through and is stored in boost2 as 30 × 15
        // = 450.
        assertEquals(75, boost.changeBoost(90))
        assertEquals(30, boost.changeBoost(30))
        assertEquals(450, prefs.getInt("boost2"))
        // booster_state is off, so the applied boost stays 0
        assertEquals(0, Settings.getInstance().boostValue)
    }

    @Test
    fun versionCheckResetsBoostOncePerVersion() {
        // Boost state stored before the version check; startup resets boost2 and the label to 0
        // and records 90 in warnedLastVersion.
        prefs.putBoolean("booster_state", true)
        prefs.putInt("boost2", 900)
        prefs.putInt("boostVAlue2", 60)
        val controller = startMain()
        assertEquals(0, prefs.getInt("boost2"))
        assertEquals("0", controller.get().text(R.id.tv_boost_value))
        assertEquals(90, prefs.getInt("warnedLastVersion"))
        controller.get().dragBoost(50)
        // With the version already recorded, pause and resume keep the new 50 and its boost2 of
        // 750 rather than resetting them again.
        controller.pause().resume()
        idle()
        assertEquals("50", controller.get().text(R.id.tv_boost_value))
        assertEquals(750, prefs.getInt("boost2"))
    }

    @Test
    fun serviceGoesForegroundAndReloadsSettingsOnMessage() {
        // One start command puts the service in the foreground with notification id 8.
        val service = Robolectric.buildService(SpeakerBoostService::class.java).create().startCommand(0, 1).get()
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        prefs.putBoolean("booster_state", true)
        prefs.putInt("boost2", 600)
        // The message goes through the Messenger made from the binder onBind returns; with
        // booster_state on, the reload applies boost2 of 600 to Settings.
        Messenger(service.onBind(Intent())).send(Message.obtain(null, SpeakerBoostService.MSG_RELOAD_SETTINGS))
        idle()
        assertEquals(600, Settings.getInstance().boostValue)
    }
}
