// Stand-in for the Kommunicate support-chat SDK (not served here): there is no chat service. A
// visitor login succeeds locally (a visitor id is kept in the app's preferences) and
// openConversation opens a plain conversation screen, ConversationActivity.
package io.kommunicate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.applozic.mobicomkit.api.account.register.RegistrationResponse
import com.applozic.mobicomkit.uiwidgets.conversation.activity.ConversationActivity
import io.kommunicate.callbacks.KMLoginHandler
import io.kommunicate.callbacks.KmCallback
import java.util.UUID

object Kommunicate {
    private const val PREFS = "kommunicate_stand_in"
    private const val KEY_APP_ID = "app_id"
    private const val KEY_USER_ID = "user_id"

    @JvmStatic
    fun init(context: Context, appId: String) {
        prefs(context).edit().putString(KEY_APP_ID, appId).apply()
    }

    /** Signs in a new visitor; fails when init was not called first. Answers on the main thread. */
    @JvmStatic
    fun loginAsVisitor(context: Context, handler: KMLoginHandler) {
        val prefs = prefs(context)
        Handler(Looper.getMainLooper()).post {
            if (prefs.getString(KEY_APP_ID, null).isNullOrEmpty()) {
                handler.onFailure(null, IllegalStateException("Kommunicate.init was not called"))
            } else {
                val userId = "visitor-" + UUID.randomUUID()
                prefs.edit().putString(KEY_USER_ID, userId).apply()
                handler.onSuccess(RegistrationResponse(userId), context)
            }
        }
    }

    @JvmStatic
    fun openConversation(context: Context?, callback: KmCallback?) {
        if (context == null) {
            callback?.onFailure("no context to open the conversation from")
            return
        }
        val intent = Intent(context, ConversationActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        callback?.onSuccess("conversation opened")
    }

    /** The signed-in visitor's id, or null when nobody is signed in. */
    internal fun userId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
