// Stand-in for the Kommunicate support-chat SDK (not served here): the result of a login.
package io.kommunicate.callbacks

import android.content.Context
import com.applozic.mobicomkit.api.account.register.RegistrationResponse

interface KMLoginHandler {
    fun onSuccess(registrationResponse: RegistrationResponse?, context: Context?)
    fun onFailure(registrationResponse: RegistrationResponse?, exception: Exception?)
}
