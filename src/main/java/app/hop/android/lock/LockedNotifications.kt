package app.hop.android.lock

import app.hop.android.real.HopNotification

/**
 * What lock-screen notifications are allowed to say. When the lock is on, a
 * notification may reveal that something happened, never what was written.
 */
object LockedNotifications {
    /**
     * When the lock is on:
     * - a device nearby becomes [friendNearby], a voice change [voiceChange];
     * - SOS from a contact becomes [contactNeedsHelp] under the sender "SOS";
     * - a new connection becomes [newConnection];
     * - anything else becomes [newMessage].
     * Each of those texts defaults to [newMessage]. SOS from anyone else is left unchanged.
     */
    fun redact(
        n: HopNotification,
        lockOn: Boolean,
        newMessage: String,
        contactNeedsHelp: String,
        newConnection: String = newMessage,
        voiceChange: String = newMessage,
        friendNearby: String = newMessage,
    ): HopNotification = when {
        // With the lock off, the notification passes through unchanged.
        !lockOn -> n
        // A radio sighting is not a message; its own wording keeps it distinct
        // from a notification with something waiting to be read.
        n.kind == HopNotification.Kind.NEARBY -> n.copy(title = "HOP", text = friendNearby)
        n.kind == HopNotification.Kind.VOICE -> n.copy(title = "HOP", text = voiceChange)
        // A fixed sender "SOS" keeps the urgency visible without naming the contact or quoting the
        // text.
        n.kind == HopNotification.Kind.SOS && n.contactOrPrivate -> n.copy(title = "SOS", text = contactNeedsHelp)
        // This branch must stay ahead of the fallback, or SOS from others would be reworded as
        // newMessage.
        n.kind == HopNotification.Kind.SOS -> n
        // Connection events have their own wording.
        n.kind == HopNotification.Kind.CONNECTED -> n.copy(title = "HOP", text = newConnection)
        else -> n.copy(title = "HOP", text = newMessage)
    }
}
