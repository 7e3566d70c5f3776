/*
 * Shows a layout with a banner ad and two buttons, and asks CommonFunc to show an interstitial on
 * open. Close finishes this activity and every activity below it in the task; rate opens the app's
 * store listing, or the web listing when no app handles the market scheme. Back returns RESULT_OK
 * with an on_back flag to the caller. The banner AdView returned by AdMobManager is paused,
 * resumed and destroyed along with the activity.
 */
package evbetra.app.speakerlouder90.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.AdMobManager
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager

class StopBoostActivity : AppCompatActivity(), View.OnClickListener {

    private var btnClose: Button? = null
    private var btnRate: Button? = null
    private var sessionManager: SharedPrefManager? = null

    private var adMobManager: AdMobManager? = null
    private var adView: AdView? = null

    /**
     * Both tags read MainActivity, so these entries appear under that name in Logcat and
     * Crashlytics.
     */
    private fun log(msg: String, t: Throwable? = null) {
        Log.e("MainActivity", msg, t)
        FirebaseCrashlytics.getInstance().log("E/MainActivity: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_boost)
        sessionManager = SharedPrefManager.getInstance(this, "app_session")
        // Stays null when the application instance is null; adView is then null too, and the ad
        // lifecycle calls below do nothing.
        adMobManager = ApplicationGlobal.instance?.adMobManager
        adView = adMobManager?.showBannerAd(this, findViewById(R.id.fl_ad_mob_banner))
        CommonFunc.showInterstitialScreenOpen(this)

        btnClose = findViewById<Button>(R.id.btn_close)
        btnRate = findViewById<Button>(R.id.btn_rate)

        btnRate?.setOnClickListener(this)
        btnClose?.setOnClickListener(this)

    }

    override fun onBackPressed() {
        // The launching intent itself is sent back as the result, so the caller gets its own
        // extras plus on_back=true.
        val data = intent
        data.putExtra("on_back", true)
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_close -> {
                finishAffinity()
            }
            R.id.btn_rate -> {
                val uri = Uri.parse("market://details?id=" + this.applicationContext.packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                // No history keeps the store page out of the back stack; new document with
                // multiple task opens it as a separate task each time.
                goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    // No store app installed, fall back to the browser
                    val uri = Uri.parse("http://play.google.com/store/apps/details?id=" + this.applicationContext.packageName)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }
    }



    override fun onDestroy() {
        log("onDestroy")
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        log("onPause")
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        log("onResume")
        // The ad resumes only after super.onResume, the reverse of onPause, where it pauses before
        // super.
        super.onResume()
        adView?.resume()
    }
}
