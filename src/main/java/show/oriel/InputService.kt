package show.oriel

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/**
 * The app's accessibility service. While the system has it connected, it hands SessionState a
 * controlSink that performs the car's control messages (their shape is set out in StreamService) on
 * the phone: taps and swipes as gestures, back, home and recents as global actions. It acts only while
 * SessionState.inputEnabled says the session allows it.
 */
class InputService : AccessibilityService() {

    private val sink: (JSONObject) -> Unit = { perform(it) }

    override fun onServiceConnected() {
        SessionState.controlSink = sink
    }

    override fun onUnbind(intent: Intent?): Boolean {
        releaseSink()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        releaseSink()
        super.onDestroy()
    }

    // Another instance may have handed in its own sink since; that one stays.
    private fun releaseSink() {
        if (SessionState.controlSink === sink) SessionState.controlSink = null
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun perform(msg: JSONObject) {
        if (!SessionState.inputEnabled) return
        // A malformed message (a missing number, a position off the screen) is dropped, not a crash.
        val done = try {
            when (msg.optString("")) {
                "tap" -> stroke(msg.getDouble("x"), msg.getDouble("y"), msg.getDouble("x"), msg.getDouble("y"), TAP_MS)
                "swipe" -> stroke(msg.getDouble("x"), msg.getDouble("y"), msg.getDouble("x2"), msg.getDouble("y2"),
                    msg.optLong("ms", SWIPE_MS))
                "back" -> performGlobalAction(GLOBAL_ACTION_BACK)
                "home" -> performGlobalAction(GLOBAL_ACTION_HOME)
                "recents" -> performGlobalAction(GLOBAL_ACTION_RECENTS)
                else -> false
            }
        } catch (e: Exception) {
            false
        }
        if (!done) L.w("Control message dropped: $msg")
    }

    private fun stroke(x: Double, y: Double, x2: Double, y2: Double, ms: Long): Boolean {
        val path = Path().apply {
            moveTo(x.toFloat(), y.toFloat())
            lineTo(x2.toFloat(), y2.toFloat())
        }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, ms))
            .build()
        return dispatchGesture(gesture, null, null)
    }

    companion object {
        private const val TAP_MS = 50L
        private const val SWIPE_MS = 300L

        /** Whether the system's list of enabled accessibility services holds this service. */
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val self = ComponentName(context, InputService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }
    }
}
