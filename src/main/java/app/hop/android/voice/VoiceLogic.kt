package app.hop.android.voice

import app.hop.core.voice.JoinFailure

/** Errors for which a retry is offered. */
public val JoinError.retryable: Boolean
    get() = this == JoinError.HOST_UNREACHABLE ||
        this == JoinError.TIMEOUT ||
        this == JoinError.NO_WIFI_FOUND ||
        this == JoinError.WIFI_OFF ||
        this == JoinError.TOO_FAST ||
        this == JoinError.WIFI_CONNECT_FAILED

/** Maps a join failure reason to the [JoinError] shown to the user. */
public fun JoinFailure.toJoinError(): JoinError = when (this) {
    // PASSWORD, LOCKED, FULL, BLOCKED, CLOSED, IDENTITY and UPDATE_NEEDED are not retryable, so
    // these failures offer no retry.
    JoinFailure.WRONG_PASSWORD -> JoinError.PASSWORD
    JoinFailure.LOCKED -> JoinError.LOCKED
    JoinFailure.ROOM_FULL -> JoinError.FULL
    JoinFailure.REFUSED -> JoinError.BLOCKED
    JoinFailure.ROOM_CLOSED, JoinFailure.UNKNOWN_ROOM -> JoinError.CLOSED
    // Host identity could not be verified.
    JoinFailure.WRONG_HOST, JoinFailure.BAD_SIGNATURE, JoinFailure.BAD_SHARE -> JoinError.IDENTITY
    JoinFailure.UNSUPPORTED_VERSION -> JoinError.UPDATE_NEEDED
    // A mode mismatch is shown as a closed room, not as a separate error.
    JoinFailure.MODE_MISMATCH -> JoinError.CLOSED
    // A broken or closed connection reads as "unreachable".
    JoinFailure.BAD_MESSAGE,
    JoinFailure.CLOSED,
    -> JoinError.HOST_UNREACHABLE
}

/** Formats minutes as "23 min" or "26 h 40 min". */
public fun hoursMinutes(minutes: Int): String = buildString {
    // Hours appear only from 60 minutes up. For example, 1600 gives "26 h 40 min" and 45 gives "45
    // min". Zero minutes are still printed, so 120 gives "2 h 0 min".
    if (minutes >= 60) append(minutes / 60).append(" h ")
    append(minutes % 60).append(" min")
}
