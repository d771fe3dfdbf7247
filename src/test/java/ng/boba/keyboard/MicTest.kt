/*
 * Drives WavRecorder through Robolectric's ShadowAudioRecord and checks MicPermissionActivity's
 * request, toast and finish. Every recording test first calls hear, which installs a source that
 * reads a fixed count of samples of value 1000 and then reads nothing. It returns a counter, so
 * the test can pump the main looper with idleUntil until the recorder has taken all of them.
 */
package ng.boba.keyboard

import android.Manifest
import android.content.pm.PackageManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** WavRecorder through the AudioRecord shadow, and MicPermissionActivity. */
@RunWith(RobolectricTestRunner::class)
class MicTest {
  /**
   * Drops the source that hear installed, so samples left over from one test never feed the next.
   */
  @After fun clear() = ShadowAudioRecord.clearSource()

  @Test fun recordsAWavOfWhatWasHeard() {
    // One second of tone at the 16 kHz rate that the header checks below expect.
    val heard = hear(16_000)
    val rec = WavRecorder(60)
    // The callback given to start is the one the second test shows firing when the length cap is
    // reached.
    assertTrue(rec.start {})
    assertTrue(rec.isRecording && rec.startedAt > 0)
    assertTrue(idleUntil { heard() >= 16_000 })
    val wav = ByteBuffer.wrap(rec.stop()!!).order(ByteOrder.LITTLE_ENDIAN)
    assertFalse(rec.isRecording)
    // Offsets 0, 8 and 36 hold the RIFF, WAVE and data tags of the 44-byte WAV header.
    assertEquals(listOf("RIFF", "WAVE", "data"), listOf(0, 8, 36).map { String(wav.array(), it, 4) })
    // Offset 24 is the sample rate. Offset 40 is the data size: 16,000 samples × 2 bytes of 16-bit
    // mono = 32,000, and 44 + 32,000 = 32,044 bytes in all.
    assertEquals(listOf(16_000, 32_000, 32_044), listOf(wav.getInt(24), wav.getInt(40), wav.capacity()))
    // The first sample after the header is the 1000 that the source wrote.
    assertEquals(1000.toShort(), wav.getShort(44))
  }

  /**
   * All three cases reuse one recorder, so it must start again after a null stop and after a
   * cancel.
   */
  @Test fun tooShortCancelledAndCappedRecordings() {
    val rec = WavRecorder(1)
    var heard = hear(1_000)
    assertTrue(rec.start {})
    assertTrue(idleUntil { heard() >= 1_000 })
    // 1,000 samples, a sixteenth of a second, gives null: too short to keep.
    assertNull(rec.stop())
    heard = hear(16_000)
    rec.start {}
    assertTrue(idleUntil { heard() >= 16_000 })
    rec.cancel()
    assertFalse(rec.isRecording)
    // After cancel the audio is dropped, so a later stop also gives null.
    assertNull(rec.stop())
    // The source holds three times the cap, so the callback marks the end rather than the counter.
    hear(48_000)
    var capped = false
    rec.start { capped = true }
    assertTrue(idleUntil { capped })
    // With WavRecorder(1) the cap comes to 16,000 samples, so 44 + 32,000 bytes.
    assertEquals(44 + 32_000, rec.stop()!!.size)
  }

  /**
   * With the permission already granted, the activity finishes during setup and never toasts.
   */
  @Test fun permissionScreenClosesAtOnceWhenGranted() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertTrue(Robolectric.buildActivity(MicPermissionActivity::class.java).setup().get().isFinishing)
    assertNull(ShadowToast.getLatestToast())
  }

  @Test fun permissionScreenAsksToastsAndCloses() {
    // Each pair is a permission result and the toast it should bring. An empty result array, which
    // Android sends when a request is interrupted, is treated as a denial.
    for ((grants, said) in listOf(intArrayOf(PackageManager.PERMISSION_GRANTED) to "Microphone on - tap \uD83C\uDF99 again to talk.",
        intArrayOf(PackageManager.PERMISSION_DENIED) to "Boba needs the microphone to turn speech into text.",
        intArrayOf() to "Boba needs the microphone to turn speech into text.")) {
      val activity = Robolectric.buildActivity(MicPermissionActivity::class.java).setup().get()
      assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
      assertFalse(activity.isFinishing)
      activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), grants)
      assertEquals(said, ShadowToast.getTextOfLatestToast())
      // The activity finishes whatever the outcome.
      assertTrue(activity.isFinishing)
    }
  }
}
