/*
 * Stand-in for the WebRTC engine (org.webrtc), whose native library runs on Android devices only.
 * It has just the members that the app calls, and does no media work: its peer connection writes an
 * SDP offer from the tracks it carries (an Opus audio section with rtpmap and fmtp lines, a VP8 video
 * section), takes the answer, gathers one host candidate, and reports itself connected once both
 * descriptions are set, which starts the audio device module's recording. Callbacks come on the
 * calling thread. The texture helper hands out a SurfaceTexture on its own thread but renders no frames.
 */
package org.webrtc

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import org.webrtc.audio.JavaAudioDeviceModule

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
    fun isScreencast(): Boolean
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer
}

object TimestampAligner {
    fun getRtcTimeNanos(): Long = System.nanoTime()
}

object ThreadUtils {
    /** Runs [callable] on the handler's thread ahead of what is queued there, and waits for it. */
    fun invokeAtFrontUninterruptibly(handler: Handler, callable: Runnable) {
        // If callable throws on the handler thread, the latch is never counted down and the caller
        // waits forever in this stub, whereas the real ThreadUtils carries the exception back to
        // the calling thread.
        if (handler.looper.isCurrentThread) return callable.run()
        val done = CountDownLatch(1)
        handler.postAtFrontOfQueue { callable.run(); done.countDown() }
        done.await()
    }
}

class EglBase private constructor() {
    class Context

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

class SurfaceTextureHelper private constructor(name: String) {
    private val thread = HandlerThread(name).apply { start() }
    val handler = Handler(thread.looper)
    val surfaceTexture = SurfaceTexture(0)
    private var sink: VideoSink? = null

    fun setTextureSize(width: Int, height: Int) = surfaceTexture.setDefaultBufferSize(width, height)

    fun startListening(listener: VideoSink) {
        sink = listener
    }

    fun stopListening() {
        sink = null
    }

    fun forceFrame() {}

    fun dispose() {
        surfaceTexture.release()
        thread.quitSafely()
    }

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper(threadName)
    }
}

open class MediaStreamTrack(val id: String) {
    fun dispose() {}
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id)

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoSource internal constructor(val capturerObserver: CapturerObserver) {
    fun dispose() {}
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class MediaConstraints

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class PeerConnection internal constructor(
    private val observer: Observer,
    private val adm: JavaAudioDeviceModule?,
) {
    class IceServer
    class RTCConfiguration(val iceServers: List<IceServer>)

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var connectionState = PeerConnectionState.NEW

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        tracks += track
    }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        tracks.forEachIndexed { mid, track ->
            val pt = if (track is AudioTrack) 111 else 96
            sdp.append("m=${if (track is AudioTrack) "audio" else "video"} 9 UDP/TLS/RTP/SAVPF $pt\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendonly\r\na=msid:- ${track.id}\r\n")
            if (track is AudioTrack) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n")
            } else {
                sdp.append("a=rtpmap:96 VP8/90000\r\n")
            }
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host"))
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        // The description's type is not looked at: a remote offer set before any local description
        // fails here, while the real connection accepts a remote offer first.
        if (local == null) return observer.onSetFailure("no local description")
        remote = sdp
        observer.onSetSuccess()
        connectIfReady()
    }

    /**
     * Always returns true, even before a remote description is set, and the candidate is only
     * stored; the real connection returns false for a candidate it cannot apply.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    private fun connectIfReady() {
        if (local == null || remote == null || connectionState != PeerConnectionState.NEW) return
        connectionState = PeerConnectionState.CONNECTED
        observer.onConnectionChange(connectionState)
        if (tracks.any { it is AudioTrack }) adm?.startRecording()
    }

    fun close() {
        adm?.stopRecording()
        connectionState = PeerConnectionState.CLOSED
    }

    fun dispose() = close()
}

class PeerConnectionFactory private constructor(private val adm: JavaAudioDeviceModule?) {
    class InitializationOptions private constructor() {
        class Builder {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        private var adm: JavaAudioDeviceModule? = null

        fun setAudioDeviceModule(module: JavaAudioDeviceModule) = apply { adm = module }

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(adm)
        }
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource(object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    })

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    /**
     * The configuration is ignored and the result is never null, unlike the real factory, which
     * returns null when it cannot create the connection.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer, adm)

    fun dispose() {}

    companion object {
        @Volatile
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        fun builder() = Builder()
    }
}
