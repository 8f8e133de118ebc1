/*
 * Drives AudioRecorderModule through the promises JS would get. Robolectric's ShadowAudioRecord
 * feeds the mic, and each test grants or denies the permission. The WAV test checks every header
 * field against the six bytes recorded. clearSource runs after each test so that one test's source
 * never feeds the next.
 */
package com.melnevan.audio

import android.Manifest
import com.melnevan.js
import com.melnevan.module
import com.melnevan.startReact
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioRecorderModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val recorder = startReact().module<AudioRecorderModule>("RNAudioRecorder")
  private val path = File(app.cacheDir, "rec/take.wav").path

  @After
  fun clearSource() = ShadowAudioRecord.clearSource()

  @Test
  fun recordsTheMicSamplesIntoAWav() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val samples = byteArrayOf(1, 2, 3, 4, 5, 6)
    val read = CountDownLatch(1)
    // The mic gives the samples once, then silence with no bytes.
    val mic = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        // After the latch counts down, every read returns 0 bytes, so the samples are handed over
        // only once.
        if (read.count == 0L) return 0
        samples.copyInto(b, off)
        read.countDown()
        return samples.size
      }
    }
    ShadowAudioRecord.setSourceProvider { mic }

    assertEquals(null, js { recorder.startRecording(path, it) }.code)
    // Waits up to five seconds for the first read, so the stop comes after the samples were handed
    // over.
    assertTrue(read.await(5, TimeUnit.SECONDS))
    val stopped = js(recorder::stopRecording)

    assertEquals(File(path).absolutePath, stopped.value)
    val wav = File(path).readBytes()
    val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav, 0, 4))
    // The RIFF size is the file length minus 8: the 36 header bytes that follow it plus 6 data
    // bytes, 42 here.
    assertEquals(36 + samples.size, header.getInt(4))
    assertEquals("WAVEfmt ", String(wav, 8, 8))
    // Format 1 is uncompressed PCM, and the next field is one channel.
    assertEquals(1.toShort(), header.getShort(20))
    assertEquals(1.toShort(), header.getShort(22))
    assertEquals(16_000, header.getInt(24))
    // Byte rate = 16,000 samples/s × 1 channel × 2 bytes per 16-bit sample = 32,000.
    assertEquals(32_000, header.getInt(28))
    assertEquals(16.toShort(), header.getShort(34))
    assertEquals("data", String(wav, 36, 4))
    assertEquals(samples.size, header.getInt(40))
    assertArrayEquals(samples, wav.copyOfRange(44, wav.size))
  }

  @Test
  fun rejectsASecondStartAndAStopWithoutStart() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("NOT_RECORDING", js(recorder::stopRecording).code)
    js { recorder.startRecording(path, it) }
    assertEquals("ALREADY_RECORDING", js { recorder.startRecording(path, it) }.code)
    // The rejected second start leaves the first recording running, so this stop still resolves
    // with the file's path.
    assertEquals(File(path).absolutePath, js(recorder::stopRecording).value)
  }

  @Test
  fun rejectsWithoutMicPermission() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("PERMISSION_DENIED", js { recorder.startRecording(path, it) }.code)
  }
}
