package com.melnevan.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * Minimal native audio recorder. Records from the device microphone at 16 kHz, 16-bit,
 * mono PCM into a WAV file using [AudioRecord].
 *
 * Surfaces plain methods to JS via the React Native bridge (`NativeModules.RNAudioRecorder`).
 *
 * Usage from JS:
 *   NativeModules.RNAudioRecorder.startRecording(filePath)
 *     .then(() => { ... later ...
 *       NativeModules.RNAudioRecorder.stopRecording()
 *         .then((outputPath) => { // a 16 kHz mono PCM WAV file at outputPath })
 *     });
 */
class AudioRecorderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Must match the JS lookup key `NativeModules.RNAudioRecorder`.
   */
  override fun getName(): String = "RNAudioRecorder"

  /**
   * Guards recording, thread, outFile and captureFailure, which both the bridge thread and the
   * capture thread read and write.
   */
  private val lock = Any()

  private var recording = false
  private var thread: HandlerThread? = null
  private var outFile: File? = null
  private var captureFailure: String? = null

  companion object {
    private const val SAMPLE_RATE = 16_000
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    private const val BYTES_PER_SAMPLE = 2
    private const val BUFFER_SIZE = 4096
    private const val TIMEOUT_MS = 3_000L
  }

  @ReactMethod
  fun startRecording(path: String, promise: Promise) {
    synchronized(lock) {
      if (recording) {
        promise.reject("ALREADY_RECORDING",
          "startRecording called while a recording is already in progress.")
        return
      }
      // Runtime permission must already be granted.
      if (reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
      ) {
        promise.reject(
          "PERMISSION_DENIED",
          "RECORD_AUDIO permission not granted. Grant microphone permission and try again."
        )
        return
      }

      val file = File(path)
      var recorder: AudioRecord? = null
      try {
        file.parentFile?.mkdirs()
        // A zero or negative result means the device rejects this rate or format.
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        if (minBufferSize <= 0) {
          promise.reject("INIT_FAILED", "Invalid min buffer size reported for 16 kHz mono PCM.")
          return
        }
        // Twice the minimum buffer gives slack so samples are not dropped between reads.
        val recInstance = AudioRecord(
          MediaRecorder.AudioSource.MIC,
          SAMPLE_RATE,
          CHANNEL_CONFIG,
          AUDIO_FORMAT,
          minBufferSize * 2,
        )
        recorder = recInstance
        if (recInstance.state != AudioRecord.STATE_INITIALIZED) {
          recInstance.release()
          promise.reject("INIT_FAILED", "AudioRecord failed to initialize.")
          return
        }

        // Must be true before the loop is posted; otherwise captureLoop sees false and exits at
        // once.
        recording = true
        captureFailure = null
        outFile = file

        val ht = HandlerThread("RNAudioRecorder")
        ht.start()
        thread = ht

        // From here captureLoop owns recInstance and releases it itself.
        Handler(ht.looper).post { captureLoop(recInstance, file) }
        promise.resolve(null)
      } catch (e: Exception) {
        recorder?.release()
        recording = false
        outFile = null
        thread?.quitSafely()
        thread = null
        promise.reject("START_FAILED", "Failed to start recording: ${e.message}", e)
      }
    }
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    val ht: HandlerThread
    val file: File
    synchronized(lock) {
      if (!recording) {
        promise.reject("NOT_RECORDING", "stopRecording called without a prior startRecording.")
        return
      }
      // Clearing the flag is the only thing that ends captureLoop. The loop checks it between
      // reads, so stopping can take up to one read: 4096 bytes, 2048 samples, 128 ms.
      recording = false
      ht = thread ?: run {
        promise.reject("RECORD_FAILED", "Recording thread is missing.")
        return
      }
      file = outFile ?: run {
        promise.reject("RECORD_FAILED", "Recording output file is missing.")
        return
      }
      thread = null
      outFile = null
    }

    // Let the looper exit once the capture loop is done, then wait for it to finish
    // writing and finalizing the WAV header.
    ht.quitSafely()
    // Blocks the calling thread for at most 3 s while the loop closes and patches the file.
    ht.join(TIMEOUT_MS)

    var failure: String?
    synchronized(lock) {
      failure = captureFailure
      captureFailure = null
    }
    if (failure != null) {
      promise.reject("RECORD_FAILED", "Recording failed while capturing audio: $failure")
      return
    }
    promise.resolve(file.absolutePath)
  }

  // ---- internal ---------------------------------------------------------------------------

  private fun captureLoop(recorder: AudioRecord, file: File) {
    // Raises priority to keep the read loop close to real time.
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    var stream: FileOutputStream? = null
    try {
      stream = FileOutputStream(file)
      // Reserve header space first; the real lengths are patched once we know how many
      // bytes were written.
      writeWavHeader(stream, 0)
      recorder.startRecording()

      val buffer = ByteArray(BUFFER_SIZE)
      while (true) {
        val stillRecording: Boolean
        synchronized(lock) { stillRecording = recording }
        if (!stillRecording) break
        // A negative result is an error code, so nothing is written and the loop keeps polling.
        val read = recorder.read(buffer, 0, buffer.size)
        if (read > 0) {
          stream.write(buffer, 0, read)
        }
      }
    } catch (e: Exception) {
      synchronized(lock) { captureFailure = e.message ?: e.toString() }
    } finally {
      // stop() throws if recording never began; it is ignored so release and header patching still
      // run.
      try { recorder.stop() } catch (_: Exception) {}
      recorder.release()
      // Closed before finalizing so file.length() counts every written byte.
      try { stream?.close() } catch (_: Exception) {}
      // Finalize whatever was written so even a partial file has a valid header.
      finalizeWavHeader(file)
    }
  }

  /** Writes a 44-byte PCM WAV header for 16 kHz mono 16-bit, with [dataSize] data bytes. */
  private fun writeWavHeader(out: FileOutputStream, dataSize: Int) {
    val header = ByteArray(44)
    putAscii(header, 0, "RIFF")
    // Worked example: 1 s of audio gives 32000 data bytes, a RIFF size of 32036 and a 32044-byte
    // file.
    putInt32LE(header, 4, 36 + dataSize) // RIFF chunk size (fileSize - 8)
    putAscii(header, 8, "WAVE")
    putAscii(header, 12, "fmt ")
    putInt32LE(header, 16, 16) // fmt sub-chunk size (PCM)
    putInt16LE(header, 20, 1) // AudioFormat: PCM
    putInt16LE(header, 22, 1) // NumChannels: mono
    putInt32LE(header, 24, SAMPLE_RATE) // SampleRate
    // 16000 samples/s × 1 channel × 2 bytes = 32000 bytes/s.
    putInt32LE(header, 28, SAMPLE_RATE * 1 * BYTES_PER_SAMPLE) // ByteRate
    putInt16LE(header, 32, 1 * BYTES_PER_SAMPLE) // BlockAlign
    putInt16LE(header, 34, BYTES_PER_SAMPLE * 8) // BitsPerSample
    putAscii(header, 36, "data")
    putInt32LE(header, 40, dataSize) // data sub-chunk size
    out.write(header)
  }

  /** Rewrites the RIFF/data size fields in-place after recording is complete. */
  private fun finalizeWavHeader(file: File) {
    // A file shorter than the header gives 0 data bytes, never a negative size.
    val dataBytes = (file.length() - 44).coerceAtLeast(0)
    try {
      RandomAccessFile(file, "rw").use { raf ->
        val header = ByteArray(44)
        putAscii(header, 0, "RIFF")
        putInt32LE(header, 4, (36 + dataBytes).toInt())
        putAscii(header, 8, "WAVE")
        putAscii(header, 12, "fmt ")
        putInt32LE(header, 16, 16)
        putInt16LE(header, 20, 1)
        putInt16LE(header, 22, 1)
        putInt32LE(header, 24, SAMPLE_RATE)
        putInt32LE(header, 28, SAMPLE_RATE * 1 * BYTES_PER_SAMPLE)
        putInt16LE(header, 32, 1 * BYTES_PER_SAMPLE)
        putInt16LE(header, 34, BYTES_PER_SAMPLE * 8)
        putAscii(header, 36, "data")
        putInt32LE(header, 40, dataBytes.toInt())
        // Overwrites only the first 44 bytes; the audio after them stays in place.
        raf.seek(0)
        raf.write(header)
      }
    } catch (_: Exception) {
      // If we can't patch the header the file is still written; best effort.
    }
  }

  private fun putAscii(dst: ByteArray, offset: Int, s: String) {
    // Keeps the low 8 bits of each char, so only ASCII tags are encoded correctly.
    for (i in s.indices) dst[offset + i] = s[i].code.toByte()
  }

  private fun putInt16LE(dst: ByteArray, offset: Int, value: Int) {
    dst[offset] = (value and 0xFF).toByte()
    // Little-endian byte order. Worked example: 16000 (0x3E80) is stored as 0x80, 0x3E.
    dst[offset + 1] = (value ushr 8 and 0xFF).toByte()
  }

  private fun putInt32LE(dst: ByteArray, offset: Int, value: Int) {
    dst[offset] = (value and 0xFF).toByte()
    dst[offset + 1] = (value ushr 8 and 0xFF).toByte()
    dst[offset + 2] = (value ushr 16 and 0xFF).toByte()
    dst[offset + 3] = (value ushr 24 and 0xFF).toByte()
  }
}
