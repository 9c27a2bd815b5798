/*
 * Part of the WebRTC engine stand-in (see WebRtc.kt): the audio device module, with the members that
 * PlaybackAudio calls. As in the real library, it keeps its AudioRecord in the private field
 * audioRecord of its private audioInput object. The peer connection starts recording once the call
 * connects: the module then opens a record from its audio source and calls the state callback.
 */
package org.webrtc.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord

class JavaAudioDeviceModule private constructor(private val builder: Builder) {
    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()
        fun onWebRtcAudioRecordStop()
    }

    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(errorMessage: String)
        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode, errorMessage: String)
        fun onWebRtcAudioRecordError(errorMessage: String)
    }

    private class WebRtcAudioRecord {
        var audioRecord: AudioRecord? = null
    }

    private val audioInput = WebRtcAudioRecord()
    private var microphoneMute = false
    private var speakerMute = false

    /**
     * Both mute flags are stored and never read, so recording and playback go on unmuted in this
     * stub, unlike the real module, which silences the microphone or the speaker.
     */
    fun setMicrophoneMute(mute: Boolean) {
        microphoneMute = mute
    }

    fun setSpeakerMute(mute: Boolean) {
        speakerMute = mute
    }

    fun startRecording() {
        val channels = if (builder.stereoInput) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val size = AudioRecord.getMinBufferSize(builder.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(builder.audioSource, builder.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return builder.errorCallback?.onWebRtcAudioRecordInitError("AudioRecord not initialized") ?: Unit
        }
        record.startRecording()
        audioInput.audioRecord = record
        builder.stateCallback?.onWebRtcAudioRecordStart()
    }

    fun stopRecording() {
        val record = audioInput.audioRecord ?: return
        audioInput.audioRecord = null
        record.stop()
        record.release()
        builder.stateCallback?.onWebRtcAudioRecordStop()
    }

    fun release() = stopRecording()

    class Builder internal constructor() {
        internal var sampleRate = 48_000
        internal var stereoInput = false
        internal var audioSource = 0
        internal var errorCallback: AudioRecordErrorCallback? = null
        internal var stateCallback: AudioRecordStateCallback? = null

        fun setSampleRate(rate: Int) = apply { sampleRate = rate }
        fun setUseStereoInput(stereo: Boolean) = apply { stereoInput = stereo }
        // These three setters ignore their argument in this stub, unlike the real builder, which
        // applies each setting to the module it creates.
        fun setUseStereoOutput(stereo: Boolean) = this
        fun setAudioSource(source: Int) = apply { audioSource = source }
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = apply { errorCallback = callback }
        fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = apply { stateCallback = callback }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(this)
    }

    companion object {
        fun builder(context: Context) = Builder()
    }
}
