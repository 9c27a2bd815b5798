package show.oriel

import android.accessibilityservice.AccessibilityService
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputServiceTest {
    @Test
    fun controlIsDroppedWhenNotAllowedUnknownOrMalformed() {
        val controller = Robolectric.buildService(InputService::class.java).create()
        val input = controller.get()
        assertFalse(InputService.isEnabled(input))
        Settings.Secure.putString(input.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:show.oriel/.InputService")
        assertTrue(InputService.isEnabled(input))

        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(input)
        val sink = SessionState.controlSink!!
        SessionState.inputEnabled = false
        sink(JSONObject().put("", "back"))
        SessionState.inputEnabled = true
        for (msg in listOf("""{"": "shake"}""", """{"": "tap", "x": "left", "y": 1}""", """{"": "tap", "x": -5, "y": 1}""")) {
            sink(JSONObject(msg))
        }
        assertTrue(shadowOf(input).gesturesDispatched.isEmpty() && shadowOf(input).globalActionsPerformed.isEmpty())
        sink(JSONObject().put("", "recents"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(input).globalActionsPerformed)

        controller.destroy()
        assertNull(SessionState.controlSink)
    }
}
