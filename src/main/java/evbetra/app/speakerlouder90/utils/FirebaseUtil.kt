package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseUtil {
    private const val EVENT_APP_FLOW = "app_flow"

    /**
     * Records one step of the app flow as an analytics event: the screen, the action taken there
     * and its value. Nothing is recorded without a context.
     */
    fun checkForAppFlow(context: Context?, screenTag: String, action: String, value: String) {
        if (context == null) return
        val bundle = Bundle()
        bundle.putString("screen", screenTag)
        bundle.putString("action", action)
        bundle.putString("value", value)
        FirebaseAnalytics.getInstance(context).logEvent(EVENT_APP_FLOW, bundle)
    }
}
