package ng.boba.keyboard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Records the microphone as 16 kHz mono 16-bit PCM on a thread of its own, for at most
 * [maxSeconds], and hands back a WAV file's bytes.
 */
class WavRecorder(private val maxSeconds: Int) {
  @Volatile var isRecording = false
    private set
  /** When the current recording started, in ms. */
  var startedAt = 0L
    private set
  private var record: AudioRecord? = null
  private var thread: Thread? = null
  private val pcm = ByteArrayOutputStream()

  /** Starts recording; false when the microphone can't be opened. [onMaxDuration] fires on the
   *  recording thread when the cap is reached. */
  fun start(onMaxDuration: () -> Unit): Boolean {
    if (isRecording) return true
    val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val rec = try {
      AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, maxOf(min, RATE / 5 * 2))
    } catch (e: Exception) { return false }
    if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }
    try { rec.startRecording() } catch (e: Exception) { rec.release(); return false }
    synchronized(pcm) { pcm.reset() }
    record = rec
    startedAt = System.currentTimeMillis()
    isRecording = true
    thread = Thread {
      val buf = ShortArray(RATE / 10)
      val bytes = ByteBuffer.allocate(buf.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      val cap = maxSeconds * RATE * 2
      while (isRecording) {
        val n = rec.read(buf, 0, buf.size)
        if (n <= 0) { Thread.sleep(10); continue }
        bytes.clear()
        for (i in 0 until n) bytes.putShort(buf[i])
        val full = synchronized(pcm) {
          pcm.write(bytes.array(), 0, minOf(n * 2, cap - pcm.size()))
          pcm.size() >= cap
        }
        if (full) { onMaxDuration(); break }
      }
    }.apply { isDaemon = true; start() }
    return true
  }

  /** Stops and returns the WAV of what was heard, or null when it is too short to use. */
  fun stop(): ByteArray? {
    if (!halt()) return null
    val data = synchronized(pcm) { pcm.toByteArray() }
    if (data.size < MIN_BYTES) return null
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
      .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
      .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
    return header.array() + data
  }

  /** Stops and drops whatever was recorded. */
  fun cancel() {
    halt()
    synchronized(pcm) { pcm.reset() }
  }

  private fun halt(): Boolean {
    val rec = record ?: return false
    isRecording = false
    thread?.join(1000)
    runCatching { rec.stop() }
    rec.release()
    record = null; thread = null
    return true
  }

  companion object {
    private const val RATE = 16_000
    /** Half a second of audio. */
    private const val MIN_BYTES = RATE

    fun hasPermission(context: Context): Boolean =
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
  }
}
