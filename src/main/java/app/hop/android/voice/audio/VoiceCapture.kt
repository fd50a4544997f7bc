/*
 * Reads mono 16-bit microphone PCM on a background thread in fixed 20 ms frames, reports a level
 * every second frame, and Opus-encodes each frame only while unmuted. start() builds the recorder,
 * encoder and voice effects in order, releasing whatever already exists if a later step fails.
 * Once the thread starts, it owns those objects and releases them itself when its loop ends.
 * stop() only clears the running flag and waits briefly for the thread.
 */
package app.hop.android.voice.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log

/**
 * Microphone capture for voice: one dedicated blocking-read thread, Opus-encoded, handed to
 * [onPacket]. Uses VOICE_COMMUNICATION and attaches the platform's echo canceler, noise suppressor
 * and gain control where available. The same AudioRecord is read continuously even while muted;
 * muted frames are simply dropped.
 */
class VoiceCapture(
  private val context: Context,
  private val sampleRate: Int = 16_000,
  private val bitrate: Int = 24_000,
  private val frameMs: Int = 20,
  private val onPacket: (opus: ByteArray, opusLen: Int, samplePos: Long) -> Unit,
  private val onLevel: (Float) -> Unit = {},
) {
  private var thread: Thread? = null
  // Shared between the caller and the capture thread; the thread also clears it when a read fails,
  // which ends capture.
  @Volatile private var running = false

  // Starts muted, so no packets are sent until a caller clears this.
  @Volatile var muted: Boolean = true

  val samplesPerFrame: Int get() = sampleRate * frameMs / 1000   // 16 kHz * 20 ms = 320

  fun hasPermission(): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  /** Start capture. Returns false (nothing started) if permission/recorder/encoder setup fails. */
  @SuppressLint("MissingPermission")
  fun start(): Boolean {
    // A second call while running reuses the existing thread and recorder.
    if (running) return true
    if (!hasPermission()) return false
    val minBuf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    if (minBuf <= 0) return false
    val recorder = try {
      // The buffer size is in bytes, so samplesPerFrame * 8 is 2560 bytes at the defaults, which
      // is four 16-bit frames; the platform minimum is used if it is larger.
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(minBuf, samplesPerFrame * 8),
      )
    } catch (e: Exception) {
      Log.w(TAG, "AudioRecord: $e"); return false
    }
    // From here on, each failure path releases everything created before it.
    if (recorder.state != AudioRecord.STATE_INITIALIZED) { recorder.release(); return false }
    val encoder = try {
      OpusEncoder(sampleRate, bitrate)
    } catch (e: Exception) {
      recorder.release(); Log.w(TAG, "Opus encoder: $e"); return false
    }
    // Attach whichever voice effects the source allows (release them with the recorder).
    val effects = listOfNotNull(
      if (AcousticEchoCanceler.isAvailable()) runCatching { AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { enabled = true } }.getOrNull() else null,
      if (NoiseSuppressor.isAvailable()) runCatching { NoiseSuppressor.create(recorder.audioSessionId)?.apply { enabled = true } }.getOrNull() else null,
      if (AutomaticGainControl.isAvailable()) runCatching { AutomaticGainControl.create(recorder.audioSessionId)?.apply { enabled = true } }.getOrNull() else null,
    )
    try {
      recorder.startRecording()
    } catch (e: Exception) {
      effects.forEach { it.release() }; encoder.close(); recorder.release(); return false
    }
    if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      effects.forEach { it.release() }; encoder.close(); recorder.release(); return false
    }

    // Set before the thread starts so that its loop is entered.
    running = true
    thread = Thread({
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      val frame = ByteArray(samplesPerFrame * 2)   // 16-bit
      var samplesRead = 0L
      var levelDecimate = 0L
      try {
        while (running) {
          var filled = 0
          // A read can return fewer bytes than asked, so this keeps reading until the frame is
          // full; a zero or negative result stops capture.
          while (filled < frame.size && running) {
            val n = recorder.read(frame, filled, frame.size - filled)
            when {
              n > 0 -> filled += n
              else -> { running = false }
            }
          }
          if (!running) break
          // Levels are reported on frames 0, 2, 4 and so on, which is every 40 ms at the defaults.
          if (levelDecimate++ % 2 == 0L) onLevel(level(frame))
          if (!muted) {
            val frameStart = samplesRead
            // Timestamp in microseconds; for example, samplesRead 16000 at 16 kHz gives 1,000,000.
            val pts = samplesRead * 1_000_000L / sampleRate
            encoder.encode(frame, frame.size, pts) { opus, len -> onPacket(opus, len, frameStart) }
          }
          // The count advances even while muted, so positions after unmuting reflect the time that
          // passed.
          samplesRead += samplesPerFrame
        }
      } catch (e: Exception) {
        Log.w(TAG, "capture stopped: $e")
      } finally {
        // The capture thread releases everything here, and onLevel(0f) resets the meter.
        runCatching { recorder.stop() }
        effects.forEach { runCatching { it.release() } }
        recorder.release()
        encoder.close()
        onLevel(0f)
      }
    }, "hop-voice-mic")
    thread!!.start()
    return true
  }

  fun stop() {
    running = false
    // Waits at most 500 ms; if the thread is still running, it does its own cleanup when its
    // current read returns.
    thread?.join(500)
    thread = null
  }

  val active: Boolean get() = running

  /** Normalized 0..1 RMS for the level meter. */
  private fun level(pcm: ByteArray): Float {
    var sum = 0.0
    var i = 0
    while (i + 1 < pcm.size) {
      // Decodes a little-endian signed 16-bit sample from two bytes.
      val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)).toShort().toDouble()
      sum += s * s
      i += 2
    }
    val rms = kotlin.math.sqrt(sum / (pcm.size / 2))
    // square-root curve with 2x gain
    return (kotlin.math.sqrt(rms / 32768.0) * 2.0).toFloat().coerceIn(0f, 1f)
  }

  private companion object { const val TAG = "HopVoiceMic" }
}
