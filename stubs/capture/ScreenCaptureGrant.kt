/*
 * Stand-in for the system's screen-capture dialog and the projection it grants (system UI and the
 * media projection service, which Robolectric lacks). result() is what the dialog's OK result carries:
 * the projection binder that MediaProjectionManager.getMediaProjection takes from the result's extras.
 * The projection runs from the app's start until it is stopped, by the app or by the system
 * (endBySystem), and then tells the app's MediaProjection through the callbacks it gave.
 */
package capture

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager

class ScreenCaptureGrant : IMediaProjection.Stub() {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()
    var running = false
        private set

    fun result(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder())

    /** The system ends the projection, as when the user stops sharing from the status bar. */
    fun endBySystem() = stop()

    override fun start(callback: IMediaProjectionCallback) {
        check(!running) { "projection already started" }
        running = true
        callbacks += callback
    }

    override fun stop() {
        if (!running) return
        running = false
        callbacks.toList().forEach { it.onStop() }
    }

    override fun canProjectAudio() = true
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(callback: IMediaProjectionCallback) {
        callbacks += callback
    }
    override fun unregisterCallback(callback: IMediaProjectionCallback) {
        callbacks -= callback
    }
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = running
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
