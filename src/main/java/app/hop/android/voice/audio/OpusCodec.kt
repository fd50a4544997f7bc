package app.hop.android.voice.audio

import android.media.MediaFormat

/** MIME type of the Opus codec used for voice packets. */
const val OPUS_MIME: String = MediaFormat.MIMETYPE_AUDIO_OPUS
