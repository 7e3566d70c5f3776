/*
 * Runs the settings screen: it loads stored preferences from the "app_session" SharedPrefManager
 * into the views and writes user changes back through listeners and single-choice dialogs. The
 * floating widget switch is shown as on only when overlay and accessibility permission are both
 * held and the stored state allows it. onActivityResult chains the overlay request into the
 * accessibility request and then re-clicks the widget row. Restore purchase starts two billing
 * paths at once: BillingClient queries and stores the lifetime pass price, and IabHelper queries
 * the inventory and sets "premiumpass" when a matching purchase exists. The support row opens a
 * Kommunicate conversation, logging in as a visitor first when needed.
 */
package evbetra.app.speakerlouder90.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.applozic.mobicomkit.api.account.register.RegistrationResponse
import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.inapppurchase.IabHelper
import evbetra.app.speakerlouder90.inapppurchase.Purchase
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.FirebaseUtil
import evbetra.app.speakerlouder90.utils.IAPBaseActivity2
import evbetra.app.speakerlouder90.utils.SharedPrefManager

import io.kommunicate.Kommunicate
import io.kommunicate.callbacks.KMLoginHandler
import io.kommunicate.users.KMUser

/**
 * Settings screen built on IAPBaseActivity2, whose updateUI is overridden to drop the banner ad
 * for premium users.
 */
class SettingActivity : IAPBaseActivity2() {
    /**
     * Screen name passed with every FirebaseUtil.checkForAppFlow event sent from this screen.
     */
    val screenTag = "SettingActivity"

    private var ivBack: ImageView? = null
    private var switchSoftBoost: Switch? = null
    private var switchFloatingWidget: Switch? = null
    private var rlSoftBoost: RelativeLayout? = null
    private var rlFloatingWidget: RelativeLayout? = null
    private var rlExcludedApps: RelativeLayout? = null
    var tvMaxVolume: TextView? = null
    private var tvMsgCount: TextView? = null
    private var rlMaxBoost: RelativeLayout? = null
    private var rlNotification: RelativeLayout? = null
    private var rlRestorePurchase: RelativeLayout? = null
    private var rlContactSupport: RelativeLayout? = null

    /**
     * Assigned in onCreate before setup registers listeners, and every listener and onResume read
     * it, so it must not be touched earlier.
     */
    lateinit var sessionManager: SharedPrefManager

    private var adView: AdView? = null
    private var adMobManager: AdMobManager? = null

    /**
     * The layout must be set before init looks up views, and the views must exist before setup
     * attaches listeners and before the stored values below are applied.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        adMobManager = ApplicationGlobal.instance?.adMobManager
        adView = adMobManager?.showBannerAd(this, findViewById<FrameLayout>(R.id.fl_ad_mob_banner))
        CommonFunc.showInterstitialScreenOpen(this)
        init()
        setup()

        // The stored maximum is a bare number string, so "50" is shown as "50 %".
        val maxBoost = sessionManager.getString("maximumBoost2") + " %"
        tvMaxVolume?.text = maxBoost

        // setup has already attached the checked-change listener, so if the stored value differs
        // from the switch's initial state, this assignment fires it, which writes "shape" back and
        // logs an event.
        switchSoftBoost?.isChecked = sessionManager.getBoolean("shape", true)
        // A stored "floating_widget_state" of true still shows off when either permission is
        // missing; the default is true when nothing is stored.
        switchFloatingWidget?.isChecked = CommonFunc.isOverlayPermission(this)&&CommonFunc.isAccessibilityPermission(this)&&sessionManager.getBoolean("floating_widget_state", true)
    }

    private fun init() {

        rlNotification = findViewById(R.id.rl_notification)
        rlRestorePurchase = findViewById(R.id.rl_restore_purchase)
        rlSoftBoost = findViewById(R.id.rl_soft_boost)
        rlFloatingWidget = findViewById(R.id.rl_floating_widget)
        rlExcludedApps = findViewById(R.id.rl_excluded_apps)
        rlMaxBoost = findViewById(R.id.rl_max_boost)
        tvMaxVolume = findViewById(R.id.tv_max_volume)
        switchSoftBoost = findViewById(R.id.switch_soft_boost)
        switchFloatingWidget = findViewById(R.id.switch_floating_widget)
        rlContactSupport = findViewById(R.id.rl_contact_support)
        tvMsgCount = findViewById(R.id.tv_msg_count)
        ivBack = findViewById(R.id.iv_back)
        // Below API 22 the floating widget and excluded apps rows are hidden, so their listeners
        // can only be reached by code, not by the user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            rlFloatingWidget?.visibility = View.GONE
            rlExcludedApps?.visibility = View.GONE
        }

    }
    /**
     * Writes to logcat at error level under a fixed tag and also adds the message to the
     * Crashlytics breadcrumb log.
     */
    private fun log(msg: String, e: Throwable? = null) {
        Log.e("MainActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/MainActivity: $msg")
    }
    /**
     * For premium users the banner container is hidden and the ad view destroyed; non-premium
     * users keep the banner set up in onCreate.
     */
    override fun updateUI(isPremium: Boolean) {
        super.updateUI(isPremium)
        if (isPremium) {
            findViewById<FrameLayout>(R.id.fl_ad_mob_banner).visibility = View.GONE
            adView?.destroy()
        }
    }

    private fun setup() {
        // This dialog is shown only while a Kommunicate visitor login is in progress.
        progress = CommonFunc.getProgressAlertDialog(this, "Loading...")
        updateAd()
        ivBack?.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(this)

            FirebaseUtil.checkForAppFlow(
                applicationContext,
                screenTag,
                "iv_back",
                ""
            )
            onBackPressed()

        }

        // Every change of the switch, by the user or by code, is stored under "shape" and logged
        // with its new state.
        switchSoftBoost?.setOnCheckedChangeListener { _, isChecked ->
            sessionManager.putBoolean("shape", isChecked)
            FirebaseUtil.checkForAppFlow(
                applicationContext,
                screenTag,
                "switch_soft_boost",
                "" + isChecked
            )
        }
        // Flipping the switch triggers the listener above, so the preference is written there; the
        // event here logs the state after the flip.
        rlSoftBoost?.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(this)
            switchSoftBoost?.isChecked = !(switchSoftBoost?.isChecked ?: false)

            FirebaseUtil.checkForAppFlow(
                applicationContext,
                screenTag,
                "rl_soft_boost",
                "" + switchSoftBoost?.isChecked
            )
        }
        // Toggles and stores the widget state only when both permissions are held; otherwise it
        // starts the permission requests, which come back through onActivityResult.
        rlFloatingWidget?.setOnClickListener {
            if (CommonFunc.isOverlayPermission(this) && CommonFunc.isAccessibilityPermission(this)) {
                switchFloatingWidget?.isChecked = !(switchFloatingWidget?.isChecked)!!
                sessionManager.putBoolean(
                    "floating_widget_state",
                    switchFloatingWidget?.isChecked!!
                )
            } else {
                CommonFunc.askAccessibilityPermissions(this)
            }
        }
        rlExcludedApps?.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ExcludeAppsActivity::class.java
                )
            )
        }
        rlNotification?.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(this)
            // "notification" must hold a numeric string, or toInt throws NumberFormatException;
            // its value is the index of the selected item below.
            var checkedItem = sessionManager.getString("notification").toInt()
            val builder: android.app.AlertDialog.Builder =
                android.app.AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.notification_bar))
            builder.setSingleChoiceItems(
                arrayOf("during active mode", "always"),
                checkedItem
            ) { di, i ->
                FirebaseUtil.checkForAppFlow(
                    applicationContext,
                    screenTag,
                    "notification",
                    "" + i
                )
                // Choosing "always" stores "1", and "during active mode" stores "0".
                sessionManager.putString("notification", i.toString())
                di.dismiss()
            }
            // Cancel only closes the dialog, leaving the stored choice as it was.
            builder.setNegativeButton(
                getString(R.string.cancel),
                { di, i ->

                })

            val dialog = builder.create()
            // With outside touches ignored, the dialog closes only by choosing an item, by Cancel
            // or by the back key.
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()

        }

        rlMaxBoost?.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(this)
            // 10% steps: "10" -> item 0, "100" -> item 9
            val checkedItem = sessionManager.getString("maximumBoost2").toInt() / 10 - 1
            val builder: android.app.AlertDialog.Builder =
                android.app.AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.maximum_allowed_boost))
            val maxBoostItems = arrayOf("10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%")
            builder.setSingleChoiceItems(
                maxBoostItems,
                checkedItem
            ) { dialog, i ->
                val boostValue = sessionManager.getInt("boostVAlue")
                // Only "100%" is longer than three characters, so it keeps "100"; every other item
                // keeps its two digits, so "50%" becomes "50".
                if (maxBoostItems[i].length > 3) {
                    val maxBoostVal = maxBoostItems[i].substring(0, 3)
                    sessionManager.putString("maximumBoost2", maxBoostVal)
                    // Example: choosing 60% gives a limit of 30, so a stored boost of 45 is
                    // lowered to 30 while a stored 20 stays unchanged.
                    if (maxBoostVal.toInt() / 2 < boostValue) {
                        sessionManager.putInt("boostVAlue", maxBoostVal.toInt() / 2)
                    }
                } else {
                    val maxBoostVal = maxBoostItems[i].substring(0, 2)
                    sessionManager.putString("maximumBoost2", maxBoostVal)
                    if (maxBoostVal.toInt() / 2 < boostValue) {
                        sessionManager.putInt("boostVAlue", maxBoostVal.toInt() / 2)
                    }
                }
                dialog.dismiss()
                // Refreshes the label from the stored value, for example "60 %".
                tvMaxVolume?.text =
                    sessionManager.getString("maximumBoost2") + " %"
            }
                .setNegativeButton(
                    getString(R.string.cancel),
                    { di, i ->

                    })

            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            // Attached after show, but it still runs on every dismissal, including Cancel, where
            // it logs the unchanged stored maximum.
            dialog.setOnDismissListener { di ->
                FirebaseUtil.checkForAppFlow(
                    applicationContext,
                    screenTag,
                    "maxium_boost",
                    "" + sessionManager.getString("maximumBoost2")
                )

            }

        }


        rlRestorePurchase?.setOnClickListener {
            CommonFunc.showInterstitialButtonClick(this)
            // Each click builds a new BillingClient and a new IabHelper in billing().
            billing()
        }

        rlContactSupport?.setOnClickListener {
            // Logged-in users go straight to the conversation screen; otherwise a visitor login
            // runs behind the progress dialog, and on failure the dialog is dismissed and the
            // error is only logged.
            Kommunicate.init(this, "YOUR_KOMMUNICATE_APP_ID")
            if (KMUser.isLoggedIn(this)) {
                val intent = Intent(this, ConversationActivity::class.java)
                startActivity(intent)
            } else {
                progress?.show()

                Kommunicate.loginAsVisitor(this, object : KMLoginHandler {
                    override fun onSuccess(registrationResponse: RegistrationResponse?, context: Context?) {
                        progress?.dismiss()
                        Kommunicate.openConversation(context, null)
                    }

                    override fun onFailure(registrationResponse: RegistrationResponse?, exception: java.lang.Exception?) {
                        progress?.dismiss()
                        log("Conversation : Failure : " + exception?.message)
                    }
                })
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The helper gets the result first. Unless it reports the result as its own, super
        // receives it.
        if (mHelper?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            log("onActivityResult handled by IAPUtil.")
        }

        log("onActivityResult : requestCode = $requestCode")
        // After the accessibility request returns with the permission granted, clicking the row
        // re-runs its handler, which toggles and stores the widget state if overlay permission is
        // also held.
        if (requestCode == CommonFunc.SCREEN_OVERLAY_PERMISSION)
            // Any result of the overlay request moves on to the accessibility request, whether or
            // not overlay permission was granted.
            CommonFunc.askAccessibilityPermissions(this)
        else if (requestCode == CommonFunc.ACCESSIBILITY_PERMISSION && CommonFunc.isAccessibilityPermission(
                this
            )
        ) {
            // Re-runs the row's click handler, which toggles the switch only if overlay permission
            // is also held, and otherwise asks for permissions again.
            rlFloatingWidget?.performClick()
        }
    }

    /**
     * The ad view is destroyed before super and the helper disposed after it; exceptions from
     * dispose are only printed.
     */
    override fun onDestroy() {
        log("onDestroy")

        if(adView!=null){
            adView?.destroy()
        }
        super.onDestroy()
        if (mHelper != null){
            try {
                mHelper?.dispose()

            }catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }
        // With mHelper null, an inventory query that finishes later returns early in its listener
        // without writing preferences or showing toasts.
        mHelper = null

    }

    override fun onPause() {
        log("onPause")
        if(adView!=null){
            adView?.pause()
        }
        super.onPause()
    }

    /**
     * Permissions can change in system settings while the screen is away, so the widget switch is
     * recomputed on every resume.
     */
    override fun onResume() {
        log("onResume")
        super.onResume()

        if(adView!=null){
            adView?.resume()
        }
        if (switchFloatingWidget != null) {
            switchFloatingWidget?.isChecked =
                CommonFunc.isOverlayPermission(this) && CommonFunc.isAccessibilityPermission(this) && sessionManager.getBoolean(
                    "floating_widget_state",
                    true
                )
        }

    }

    /**
     * Returns RESULT_OK to the caller with "on_back" set to true, reusing the intent that started
     * this screen.
     */
    override fun onBackPressed() {
        val returnIntent = intent
        returnIntent.putExtra("on_back", true)
        setResult(Activity.RESULT_OK, returnIntent)
        super.onBackPressed()
    }


    var progress: AlertDialog? = null
    /**
     * Zero hides the badge with INVISIBLE, which keeps its layout space; any other count,
     * including a negative one, shows it.
     */
    private fun setBadgeVisibility(unreadMsgs: Int, textView: TextView) {
        if (unreadMsgs == 0) {
            textView.visibility = View.INVISIBLE
        } else {
            textView.visibility = View.VISIBLE
        }
    }

    private var mHelper: IabHelper? = null
    /**
     * Set to true once IabHelper setup succeeds.
     */
    private var readyToPurchase = false



    var mBillingClient: BillingClient? = null
    /**
     * Holds the price of the most recent SKU detail received, after comma replacement.
     */
    var price: String? = null

    /**
     * Runs two independent billing paths: a BillingClient that only reads the pass price, with an
     * empty purchase listener, and an IabHelper whose inventory query restores the purchase.
     */
    private fun billing() {


        mBillingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, list -> }
            .build()
        if (mBillingClient != null) {
            mBillingClient!!.startConnection(object : BillingClientStateListener {
                // A lost connection is ignored; the next restore click builds a new client.
                override fun onBillingServiceDisconnected() {}
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    log("" + billingResult.toString())
                    if (billingResult.responseCode ==
                        BillingClient.BillingResponseCode.OK
                    ) {
                        log("onBillingSetupFinished() response: " + billingResult.responseCode)
                        val skuList: MutableList<String> = ArrayList()
                        skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
                        val params: SkuDetailsParams.Builder =
                            SkuDetailsParams.newBuilder()
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
                        mBillingClient?.querySkuDetailsAsync(
                            params.build(),
                            object : SkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(
                                    billingResult: BillingResult,
                                    skuDetailsList: MutableList<SkuDetails>?
                                ) {
                                    // On a non-OK response or a null list, nothing is stored and
                                    // no message is shown.
                                    if (billingResult.responseCode !=
                                        BillingClient.BillingResponseCode.OK
                                    ) {
                                        return
                                    }
                                    if (skuDetailsList == null) return
                                    for (details in skuDetailsList) {
                                        log("Sku_Detail " + details.price)
                                        details.sku
                                        price = details.price
                                        // Commas become dots, so a price of "1,99" is stored as
                                        // "1.99".
                                        if (price != null && price != null && price!!.contains(",")
                                        ) price = price?.replace(",", ".")
                                        // Each detail overwrites "passPrice", so the last entry in
                                        // the list wins, and a null price is stored as an empty
                                        // string.
                                        sessionManager.putString("passPrice", price?: "")
                                    }
                                }
                            })
                    } else {
                        log("onBillingSetupFinished() error code: " + billingResult.responseCode)
                    }
                }
            })
        }
        mHelper = IabHelper(
            this,
            "YOUR_BASE64_LICENSE_KEY"
        )
        mHelper?.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
            if (!result.isSuccess) {
                log("In-app Billing setup failed: $result")
                // The toast appears only when setup failed and the helper still reports setup as
                // not done.
                if (mHelper != null) if (mHelper?.mSetupDone==false) Toast.makeText(
                    applicationContext,
                    "Doesn't have google account sign-in?",
                    Toast.LENGTH_SHORT
                ).show()
            }
            if (result.isSuccess) {
                log("In-app Billing is set up OK")
                if (mHelper == null) return@OnIabSetupFinishedListener
                try {
                    readyToPurchase = true
                    // The query starts only once setup is done and no other async operation is
                    // running; if one starts in between, the exception is caught and printed
                    // below.
                    if (mHelper?.mSetupDone==true && mHelper?.mAsyncInProgress==false) {
                          mHelper?.queryInventoryAsync(mReceivedInventoryListener)
                    }


                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Restores the lifetime pass: each matching purchase logs an event, shows a toast and sets
     * "premiumpass" to true, and an empty inventory shows "No previous purchases found.". A
     * non-empty inventory without the pass shows no message, and a failed query is only logged.
     */
    private var mReceivedInventoryListener =
        IabHelper.QueryInventoryFinishedListener { result, inventory ->
            if (mHelper == null) return@QueryInventoryFinishedListener
            if (result.isFailure) {
                log("History $result")
            } else {
                // The loop stops when the index reaches the purchase count, so an empty inventory
                // skips it.
                for (i in 0 until inventory.getAllPurchases().size) {
                    val checkpurchase: Purchase = inventory.getAllPurchases()[i]

                    if (checkpurchase.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {

                        FirebaseUtil.checkForAppFlow(
                            applicationContext,
                            screenTag,
                            "restoredPurchased",
                            "purchased restored"
                        )
                        Toast.makeText(this, "purchased restored", Toast.LENGTH_SHORT).show()
                        sessionManager.putBoolean("premiumpass",true)
                    }
                }
                if (inventory.getAllPurchases().size == 0) {
                    FirebaseUtil.checkForAppFlow(
                        applicationContext,
                        screenTag,
                        "restoredPurchased",
                        "No previous purchases found."
                    )
                    Toast.makeText(this, "No previous purchases found.", Toast.LENGTH_SHORT).show()
                }
            }
        }


    private fun updateAd() {
    }

    companion object {
        const val ACCESSIBILITY_PERMISSION = 2086
    }

}
