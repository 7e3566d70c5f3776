// Stand-in for the Kommunicate support-chat SDK (not served here): whether a (visitor) user is
// signed in, as kept by the Kommunicate stand-in.
package io.kommunicate.users

import android.content.Context
import io.kommunicate.Kommunicate

object KMUser {
    @JvmStatic
    fun isLoggedIn(context: Context): Boolean = Kommunicate.userId(context) != null
}
