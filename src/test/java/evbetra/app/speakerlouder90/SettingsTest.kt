/*
 * Exercises the settings screen row by row: each row is clicked and the test checks the dialog,
 * switch, toast or started activity it leads to and what it writes to prefs. chooseItem opens a
 * choice dialog, checks which item is preselected, picks one and expects the dialog closed.
 * installApp adds a package with a launcher activity, and the excluded apps test follows the
 * started intent into ExcludeAppsActivity to list, check and filter those packages. The last test
 * checks verifyPurchase against a freshly generated RSA key pair.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.SettingActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration

class SettingsTest : AppTest() {
    private fun openSettings(): SettingActivity {
        return Robolectric.buildActivity(SettingActivity::class.java).setup().get().also { idle() }
    }

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * expectChecked is the list index preselected when the dialog opens, which reflects the value
     * stored before the click.
     */
    private fun chooseItem(a: Activity, row: Int, expectChecked: Int, item: Int) {
        click(a, row)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(expectChecked, dialog.listView.checkedItemPosition)
        shadowOf(dialog).clickOnItem(item)
        idle()
        assertFalse(dialog.isShowing)
    }

    private fun installApp(pkg: String, label: String) {
        val spm = shadowOf(app.packageManager)
        spm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // The launcher filter on a main activity makes the package answer an ACTION_MAIN,
        // CATEGORY_LAUNCHER query, not merely exist as installed.
        val main = ComponentName(pkg, "$pkg.Main")
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun notificationChoiceIsStored() {
        val a = openSettings()
        // The dialog starts on item 0, and picking item 1 stores "1".
        chooseItem(a, R.id.rl_notification, 0, 1)
        assertEquals("1", prefs.getString("notification"))
    }

    @Test
    fun maxBoostChoiceIsStoredShownAndCapsTheBoost() {
        prefs.putInt("boostVAlue", 35)
        val a = openSettings()
        // Item index i stands for (i + 1) × 10 percent: the preselected 5 is 60, item 3 stores 40
        // and item 9 stores 100.
        chooseItem(a, R.id.rl_max_boost, 5, 3)
        assertEquals("40", prefs.getString("maximumBoost2"))
        assertEquals("40 %", a.findViewById<TextView>(R.id.tv_max_volume).text.toString())
        // Lowering the cap to 40 brings a boostVAlue of 35 down to 20; raising it to 100
        // afterwards leaves 20 in place.
        assertEquals(20, prefs.getInt("boostVAlue"))
        chooseItem(a, R.id.rl_max_boost, 3, 9)
        assertEquals("100", prefs.getString("maximumBoost2"))
        assertEquals(20, prefs.getInt("boostVAlue"))
    }

    @Test
    fun softBoostRowFlipsSwitchAndStoresShape() {
        val a = openSettings()
        val sw = a.findViewById<Switch>(R.id.switch_soft_boost)
        // Soft boost starts on, and shape is read with default true, so false after the click
        // shows the value was written.
        assertTrue(sw.isChecked)
        click(a, R.id.rl_soft_boost)
        assertFalse(sw.isChecked)
        assertFalse(prefs.getBoolean("shape", true))
    }

    @Test
    fun floatingWidgetRowAsksForMissingPermissionsThenToggles() {
        val a = openSettings()
        fun askedFor(msg: Int) {
            click(a, R.id.rl_floating_widget)
            assertEquals(a.getString(msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        }
        // Without the overlay permission the row asks for it; once granted, it asks for the
        // accessibility service next, and neither dialog turns the switch on.
        askedFor(R.string.pm_overlay)
        ShadowSettings.setCanDrawOverlays(true)
        askedFor(R.string.pm_accessibility)
        // The service listed as package/canonical class name in ENABLED_ACCESSIBILITY_SERVICES is
        // what the row accepts as enabled.
        Settings.Secure.putString(a.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${a.packageName}/${FloatingWidgetService::class.java.canonicalName}")
        val sw = a.findViewById<Switch>(R.id.switch_floating_widget)
        assertFalse(sw.isChecked)
        click(a, R.id.rl_floating_widget)
        // With both permissions in place, each click flips the switch and floating_widget_state
        // together.
        assertTrue(sw.isChecked && prefs.getBoolean("floating_widget_state"))
        click(a, R.id.rl_floating_widget)
        assertFalse(sw.isChecked || prefs.getBoolean("floating_widget_state", true))
    }

    @Test
    fun restoreWithoutPurchasesSaysSo() {
        val a = openSettings()
        click(a, R.id.rl_restore_purchase)
        assertEquals("No previous purchases found.", ShadowToast.getTextOfLatestToast())
        // With no purchase history the screen shows this toast and premiumpass stays false.
        assertFalse(prefs.getBoolean("premiumpass"))
    }

    @Test
    fun contactSupportLogsInAsVisitorAndOpensConversation() {
        val a = openSettings()
        click(a, R.id.rl_contact_support)
        // Support opens ConversationActivity and leaves the progress dialog closed; progress!!
        // throws if it was never created.
        assertEquals(ConversationActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(a.progress!!.isShowing)
    }

    @Test
    fun excludedAppsListsAppsStoresUncheckedAndFilters() {
        installApp("com.spotify.music", "Spotify")
        installApp("org.example.notes", "Notes")
        val a = openSettings()
        click(a, R.id.rl_excluded_apps)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ExcludeAppsActivity::class.java.name, intent.component?.className)
        // The started intent is replayed into ExcludeAppsActivity so it receives what the settings
        // screen sent.
        val ex = Robolectric.buildActivity(ExcludeAppsActivity::class.java, intent).setup().get()
        val rv = ex.findViewById<RecyclerView>(R.id.rv_apps_list)
        // The list fills in asynchronously, so the loop alternates real 20 ms sleeps with idling,
        // up to 500 rounds or about 10 s, until both apps appear.
        repeat(500) { if (rv.adapter!!.itemCount < 2) { Thread.sleep(20); idle() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(2, rv.adapter!!.itemCount)
        // Sorted by name: Notes, then Spotify (on in the remote list)
        val row = rv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Spotify", row.findViewById<TextView>(R.id.tv_app_name).text.toString())
        assertTrue(row.findViewById<CheckBox>(R.id.cb_state).isChecked)
        // Tapping the row unchecks it and stores Spotify with its label, false third and true
        // fourth argument.
        row.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cb_state).isChecked)
        val stored = prefs.getListObject("exclude_list", InstalledApps::class.java)
        assertTrue(stored.contains(InstalledApps("Spotify", "com.spotify.music", false, true)))
        val search = ex.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.item_search).actionView as SearchView
        // The query Note filters the adapter down to the Notes row.
        search.setQuery("Note", false)
        assertEquals(1, rv.adapter!!.itemCount)
        // Select all reaches the apps hidden by the search too
        val all = ex.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.item_check_all).actionView as CheckBox
        assertFalse(all.isChecked)
        // The check-all box is marked pressed before each click; each pass stores both apps with
        // the new state while the adapter still shows one row.
        for (on in listOf(true, false)) {
            all.isPressed = true
            all.performClick()
            idle()
            assertEquals(1, rv.adapter!!.itemCount)
            assertEquals(listOf(InstalledApps("Notes", "org.example.notes", on, true), InstalledApps("Spotify", "com.spotify.music", on, true)),
                prefs.getListObject("exclude_list", InstalledApps::class.java))
        }
    }

    @Test
    fun purchaseSignatureMustMatchDataAndKey() {
        val a = openSettings()
        // A fresh 2048-bit key pair; the public key is passed as Base64 of its encoded form, and
        // signatures are SHA1withRSA over the data bytes, Base64 encoded.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        fun sign(data: String) = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        val data = """{"productId":"premium","purchaseState":0}"""
        assertTrue(a.verifyPurchase(key, data, sign(data)))
        // A signature over data with a trailing space, an empty signature and null data each make
        // verification fail.
        assertFalse(a.verifyPurchase(key, data, sign("$data ")))
        assertFalse(a.verifyPurchase(key, data, ""))
        assertFalse(a.verifyPurchase(key, null, sign(data)))
    }
}
