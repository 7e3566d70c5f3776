package evbetra.app.speakerlouder90

import android.media.audiofx.Equalizer
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.Constants
import evbetra.app.speakerlouder90.utils.IAPBaseActivity2
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import evbetra.app.speakerlouder90.vol_util.Settings
import evbetra.app.speakerlouder90.vol_util.SystemBoost
import evbetra.app.speakerlouder90.vol_util.SystemVol
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Base of the tests: a fresh app state per test, as after a new install. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: ApplicationGlobal get() = RuntimeEnvironment.getApplication() as ApplicationGlobal
    val prefs: SharedPrefManager get() = SharedPrefManager.getInstance(app)

    @Before
    fun freshProcess() {
        // The app's singletons live as long as the process; each test is a new process
        for (c in listOf(Settings::class.java, SystemVol::class.java, SystemBoost::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        IAPBaseActivity2.billingClient = null
        BillingClient.testProducts.clear()
        BillingClient.testPurchases.clear()
        CommonFunc.appStartVolLevel = false
        Constants.CURRENT_BUTTON_CLICK_COUNT = 0
        Constants.CURRENT_SCREEN_OPEN_COUNT = 0
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The device's equalizer: Robolectric's reports no level range and answers a band's level
     * only once it was set, where a real one reports both from the start. Its first band is flat.
     */
    fun deviceEqualizer(levels: IntArray = intArrayOf(0, 0, 0, 0, 300)) {
        val settings = Settings.getInstance().apply { createSettings(true) }
        levels.forEachIndexed { band, level -> eq.setBandLevel(band.toShort(), level.toShort()) }
        settings.rangeLow = -1500
        settings.rangeHigh = 1500
    }

    /** The equalizer that Settings applies the bands to. */
    val eq: Equalizer
        get() = Settings::class.java.getDeclaredField("eq").apply { isAccessible = true }.get(Settings.getInstance()) as Equalizer

    fun startMain(): ActivityController<MainActivity> {
        deviceEqualizer()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }
}
