// Stand-in for the Applozic chat SDK used by Kommunicate (not served here): the answer to a login,
// naming the signed-in user.
package com.applozic.mobicomkit.api.account.register

class RegistrationResponse(val userId: String) {
    override fun toString(): String = "RegistrationResponse(userId=$userId)"
}
