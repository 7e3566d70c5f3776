// Stand-in for the Applozic chat SDK used by Kommunicate (not served here): a plain conversation
// screen. There is no chat service, so it only says who is signed in and that no message can be
// sent or received. Declared in the app manifest (there is no library manifest to merge).
package com.applozic.mobicomkit.uiwidgets.conversation.activity

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import io.kommunicate.Kommunicate

class ConversationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Support"
        val userId = Kommunicate.userId(this)
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            text = (if (userId != null) "Signed in as $userId." else "Not signed in.") +
                "\n\nThe support chat service is not available in this build: messages cannot be sent or received here."
        })
    }
}
