package app.hop.android.push

import app.hop.android.HopApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM entry point: a new token goes to [PushManager], a push is a wake-up for the mesh. */
class HopMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        (application as HopApplication).push.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The push carries nothing; the messages come over the relay.
        (application as HopApplication).push.onWake()
    }
}
