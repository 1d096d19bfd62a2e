/*
 * Wraps each token the task delivers in a RequestPush and adds it to the handler's model requests
 * list.
 */
package app.handlers

import com.alsator.template.valueObjects.RequestPush
import com.google.android.gms.tasks.OnSuccessListener

/** Sends the push token that Firebase hands out to the server. */
class PushTokenListener(private val handler: PushPermissionHandler) : OnSuccessListener<String> {
    override fun onSuccess(token: String) {
        val request = RequestPush()
        // put takes the value first and the key second, so the token lands under "Token".
        request.put(token, "Token")
        handler.model.requests.add(request)
    }
}
