/*
 * Shows the splash layout, waits three seconds in a main-thread coroutine, then starts
 * MainActivity and finishes itself so back does not return here. The job is stored so onDestroy
 * can cancel the wait, and every step is logged to both Logcat and Crashlytics.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.IAPBaseActivity2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : IAPBaseActivity2() {

    /**
     * Holds the pending launch from onCreate so onDestroy can cancel it; null until onCreate runs.
     */
    private var splashJob: Job? = null

    private fun log(msg: String, t: Throwable? = null) {
        Log.e("SplashActivity", msg, t)
        // The Crashlytics breadcrumb is dropped when the application instance or its Crashlytics
        // field is null; Logcat still gets the message.
        ApplicationGlobal.instance?.firebaseCrashlytics?.log("E/SplashActivity: $msg")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Show the splash for 3 seconds, then open the main screen
        splashJob = GlobalScope.launch(Dispatchers.Main) {
            // The delay is cancelled in onDestroy, so a splash left by back opens no main screen.
            delay(3000)
            withContext(Dispatchers.Main) {
                log("onCreate : after 3000 millis")
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        splashJob?.cancel()
        super.onDestroy()
    }
}
