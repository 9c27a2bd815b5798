package show.oriel

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.SystemClock
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.ThreadUtils
import org.webrtc.TimestampAligner
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * A [VideoCapturer] backed directly by a [MediaProjection]: one virtual display
 * renders onto WebRTC's own [SurfaceTextureHelper] texture, and resolution
 * changes use [VirtualDisplay.resize] instead of creating a new display.
 *
 * Per frame: VirtualDisplay renders to our Surface -> [onFrame] rewrites the
 * timestamp if needed -> CapturerObserver.onFrameCaptured. An idle repeat
 * forces a frame every 500 ms on static screens.
 */
class ProjectionScreenCapturer(
    private val projection: MediaProjection,
    private val densityDpi: Int,
) : VideoCapturer, VideoSink {

    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var surface: Surface? = null

    private var started = false

    // Timestamp bookkeeping for onFrame and the idle repeat.
    private var lastRawTimestampNs: Long = Long.MIN_VALUE
    /**
     * Starts at 0, so the first positive frame timestamp passes unchanged.
     */
    private var lastSentTimestampNs: Long = 0
    /**
     * 0 means no frame yet; idleRepeat forces nothing before the first frame.
     */
    private var lastFrameAtMs: Long = 0

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper,
        applicationContext: Context,
        capturerObserver: CapturerObserver,
    ) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        val h = helper ?: throw IllegalStateException("not initialized")
        check(!started) { "already started" }
        h.setTextureSize(width, height)
        val surf = Surface(h.surfaceTexture)
        surface = surf
        // The single virtual display for this projection, mirroring the screen.
        virtualDisplay = projection.createVirtualDisplay(
            "OrielCapture", width, height, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surf, null, null
        )
        started = true
        observer?.onCapturerStarted(true)
        h.startListening(this)
        // idleRepeat reposts itself every IDLE_REPEAT_MS until stopCapture removes it.
        h.handler.postDelayed(idleRepeat, IDLE_REPEAT_MS)
        L.i("Capture started ${width}x$height")
    }

    @Synchronized
    override fun stopCapture() {
        // Teardown runs on the texture helper's thread, the same thread that
        // delivers onFrame, so resources are never released mid-frame.
        val h = helper ?: return
        if (!started) return
        // Cleared before teardown so a queued idleRepeat returns without reposting.
        started = false
        ThreadUtils.invokeAtFrontUninterruptibly(h.handler) {
            h.handler.removeCallbacks(idleRepeat)
            h.stopListening()
            observer?.onCapturerStopped()
            virtualDisplay?.release()
            virtualDisplay = null
            surface?.release()
            surface = null
        }
    }

    @Synchronized
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        // Resize in place: same projection, same single display. Runs on the
        // texture helper's thread like stopCapture.
        val h = helper ?: return
        // No display before startCapture or after stopCapture, so a resize then does nothing.
        val vd = virtualDisplay ?: return
        ThreadUtils.invokeAtFrontUninterruptibly(h.handler) {
            h.setTextureSize(width, height)
            vd.resize(width, height, densityDpi)
        }
        L.i("Capture resized ${width}x$height")
    }

    /**
     * Only stops capture; the helper and the projection are not released here.
     */
    override fun dispose() {
        stopCapture()
    }

    override fun isScreencast(): Boolean = true

    override fun onFrame(frame: VideoFrame) {
        val obs = observer ?: return
        val h = helper ?: return
        lastFrameAtMs = SystemClock.uptimeMillis()
        // A repeated SurfaceTexture timestamp (e.g. a forced repeat of the same
        // image) gets the current RTC time; sent timestamps are then kept
        // strictly increasing, at least 1 ms apart when they would not advance.
        val raw = h.surfaceTexture.timestamp
        var ts = frame.timestampNs
        // Same SurfaceTexture timestamp as last time means the helper re-delivered the previous
        // image, as after forceFrame.
        if (raw == lastRawTimestampNs) {
            ts = TimestampAligner.getRtcTimeNanos()
        }
        lastRawTimestampNs = raw
        // Example: last sent 5_000_000_000 and ts 4_990_000_000 gives 5_001_000_000.
        if (ts <= lastSentTimestampNs) {
            ts = lastSentTimestampNs + 1_000_000
        }
        if (ts != frame.timestampNs) {
            // Same buffer wrapped again; only the timestamp differs.
            obs.onFrameCaptured(VideoFrame(frame.buffer, frame.rotation, ts))
        } else {
            obs.onFrameCaptured(frame)
        }
        lastSentTimestampNs = ts
    }

    // Keeps frames flowing on a static screen: if no frame arrived for
    // IDLE_REPEAT_MS, force the helper to deliver the last one again.
    private val idleRepeat = object : Runnable {
        override fun run() {
            val h = helper ?: return
            if (!started) return
            if (lastFrameAtMs != 0L &&
                SystemClock.uptimeMillis() - lastFrameAtMs >= IDLE_REPEAT_MS
            ) {
                h.forceFrame()
            }
            h.handler.postDelayed(this, IDLE_REPEAT_MS)
        }
    }

    companion object {
        private const val IDLE_REPEAT_MS = 500L
    }
}
