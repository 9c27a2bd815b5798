package show.oriel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import java.lang.reflect.Field
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Streams the *device's own* audio (playback capture) in place of the mic.
 *
 * [JavaAudioDeviceModule] has no public hook for a custom audio source, so we
 * reach into its AudioInput via reflection and swap the inner AudioRecord:
 * from the public AudioRecordStateCallback, once WebRTC starts recording, the
 * mic record is replaced by one configured with AudioPlaybackCaptureConfiguration.
 * On any failure the mic stays muted, so silence is sent instead.
 */
class PlaybackAudio(
    private val context: Context,
    private val projection: MediaProjection,
) {
    companion object {
        // Sample rate used to configure the audio device module.
        const val SAMPLE_RATE = 48_000
    }

    private var adm: JavaAudioDeviceModule? = null

    // AudioInput internals, resolved once in createAudioDeviceModule. The
    // record itself is read from the field on every swap, so we always
    // replace the AudioRecord the ADM is currently using.
    private var audioInput: Any? = null
    private var recordField: Field? = null

    /**
     * Written by release() on the caller's thread and read on WebRTC's audio thread in
     * swapToPlaybackCapture.
     */
    @Volatile
    private var released = false

    private val stateCallback = object : JavaAudioDeviceModule.AudioRecordStateCallback {
        // Fires on every recording start, so each restart by WebRTC gets a fresh swap.
        override fun onWebRtcAudioRecordStart() {
            swapToPlaybackCapture()
        }

        override fun onWebRtcAudioRecordStop() {
            // Recording stopped: keep the input muted until the next swap succeeds.
            adm?.setMicrophoneMute(true)
        }
    }

    /** Build an ADM that swaps to internal capture as soon as it starts recording. */
    fun createAudioDeviceModule(): JavaAudioDeviceModule {
        val module = JavaAudioDeviceModule.builder(context)
            .setSampleRate(SAMPLE_RATE)
            .setUseStereoInput(true)
            .setUseStereoOutput(false)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            // No hardware voice processing on captured playback audio.
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setAudioRecordErrorCallback(errorCallback)
            .setAudioRecordStateCallback(stateCallback)
            .createAudioDeviceModule()
            // Unmute the mic only once playback capture actually takes over;
            // until then the ADM must send silence rather than mic audio.
        module.setMicrophoneMute(true)
        module.setSpeakerMute(true)
        adm = module
        // getDeclaredField fails fast if the field is renamed; the field is private, so make it accessible.
        try {
            val inputField = JavaAudioDeviceModule::class.java.getDeclaredField("audioInput")
            inputField.isAccessible = true
            val input = inputField.get(module) ?: error("audioInput is null")
            // The AudioRecord field is not public; make it accessible.
            val field = input.javaClass.getDeclaredField("audioRecord")
            field.isAccessible = true
            audioInput = input
            recordField = field
        } catch (t: Throwable) {
            // Without reflection access the capture record can't be swapped;
            // the mic stays muted and silence is sent.
            L.e("Internal audio unavailable: cannot access WebRtcAudioRecord.audioRecord", t)
        }
        return module
    }

    /** Mute playback capture for good; later record starts no longer swap. */
    fun release() {
        released = true
        adm?.setMicrophoneMute(true)
    }

    /** Swap WebRTC's mic capture record for internal-playback capture. Runs on WebRTC's audio thread. */
    private fun swapToPlaybackCapture() {
        // adm is assigned only after the module is built; a start before that does nothing.
        val module = adm ?: return
        // Silence the (still live) mic until playback capture takes over, and
        // keep it silenced if the swap fails.
        module.setMicrophoneMute(true)
        val field = recordField ?: return
        val input = audioInput ?: return
        // release() may already have run; a start after it keeps the mic muted and leaves WebRTC's
        // record in place.
        if (released) return
        var fresh: AudioRecord? = null
        // Any failure, including errors, degrades to silence.
        try {
            // Read the record the ADM is using *now*.
            val previous = field.get(input) as? AudioRecord
                ?: run {
                    // Returning here keeps the mic muted, so silence is sent.
                    L.e("Internal audio: WebRTC has no AudioRecord to replace")
                    return
                }
            // The new record copies the rate, channel count and encoding WebRTC chose, so the ADM
            // keeps reading frames of the same layout.
            fresh = buildPlaybackRecord(previous.sampleRate, previous.channelCount, previous.audioFormat)
            fresh.startRecording()
            // startRecording can return without throwing yet leave the record idle; publishing it
            // then would feed WebRTC nothing.
            if (fresh.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                error("playback capture did not start (state=${fresh.recordingState})")
            }
            // Publish the already-recording record, then drop the mic record.
            field.set(input, fresh)
            // The mic record is stopped only after the new one is published, so the field never
            // points at a stopped record.
            try {
                previous.stop()
            } catch (e: IllegalStateException) {
                // It may already be stopped if it never started.
            }
            previous.release()
            // Reached only when every step above succeeded; every early return or throw leaves the
            // mute set at the top in place.
            module.setMicrophoneMute(false)
            L.i("Internal audio capture active (${previous.sampleRate} Hz, ${previous.channelCount} ch)")
        } catch (t: Throwable) {
            // Release the new record if it was built but never published.
            try {
                // fresh is still null when the failure came before buildPlaybackRecord returned.
                fresh?.release()
            } catch (e: Throwable) {
            }
            
            L.e("Internal audio capture failed; sending silence", t)
            
        }
    }

    private fun buildPlaybackRecord(sampleRate: Int, channels: Int, encoding: Int): AudioRecord {
        // Fail with a clear message if the permission is missing.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) error("RECORD_AUDIO not granted")
        // Only audio played with these usages is captured; other usages are left out of the
        // stream.
        val config = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        // Any channel count other than 2 is captured as mono.
        val channelMask = if (channels == 2) {
            AudioFormat.CHANNEL_IN_STEREO
        } else {
            AudioFormat.CHANNEL_IN_MONO
        }
        val format = AudioFormat.Builder()
            .setEncoding(encoding)
            .setSampleRate(sampleRate)
            .setChannelMask(channelMask)
            .build()
        // Every other encoding, including 16-bit PCM, counts as 2 bytes per sample.
        val bytesPerSample = when (encoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        // One 10 ms slice (sr/100 * ch * bytes); the buffer holds several
        // slices and at least twice the platform minimum.
        val slice = sampleRate / 100 * channels * bytesPerSample
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding)
        // At 48000 Hz, stereo, 16-bit: slice = 480 * 2 * 2 = 1920 bytes, so slice * 8 = 15360,
        // used unless twice the minimum is larger.
        val bufferSize = maxOf(minBuffer * 2, slice * 8)
        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setAudioPlaybackCaptureConfig(config)
            .build()
        // The builder can return a record that failed to initialize; it is released here because
        // the caller never receives it.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("playback capture AudioRecord not initialized")
        }
        return record
    }

    // Logs audio record errors reported by WebRTC.
    private val errorCallback = object : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(errorMessage: String) {
            L.e("Audio record init error: $errorMessage")
        }
        override fun onWebRtcAudioRecordStartError(
            errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
            errorMessage: String,
        ) {
            L.e("Audio record start error $errorCode: $errorMessage")
        }
        override fun onWebRtcAudioRecordError(errorMessage: String) {
            L.e("Audio record error: $errorMessage")
        }
    }
}
