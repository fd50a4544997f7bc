package app.hop.android.voice

import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Which foregroundServiceType to claim when the service starts in the foreground, for what the
 * service needs.
 */
object VoiceServiceTypes {

    /**
     * [sdk] is passed in rather than read here.
     */
    fun of(sdk: Int, needs: VoiceRooms.ServiceNeeds): Int {

        if (sdk < Build.VERSION_CODES.Q) return 0 // below Android 10 no typed FGS at all

        // The microphone type exists only from Android 11 (R); on Q a microphone need claims media
        // playback alone.
        val base = if (needs.microphone && sdk >= Build.VERSION_CODES.R) {

            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE

        } else {

            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK

        }

        // Location is added on top of either base for any sdk from Q.
        return if (needs.location) base or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else base

    }

}
