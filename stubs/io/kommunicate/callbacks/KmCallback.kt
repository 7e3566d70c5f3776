// Stand-in for the Kommunicate support-chat SDK (not served here): the result of opening a
// conversation.
package io.kommunicate.callbacks

interface KmCallback {
    fun onSuccess(message: Any?)
    fun onFailure(error: Any?)
}
