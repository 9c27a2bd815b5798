package show.oriel

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = launchApp()
    private val activity = controller.get()
    private val shadow = shadowOf(activity)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun status() = SessionState.status.value.detail

    @Before
    fun idle() = SessionState.update(Phase.IDLE)

    @Test
    fun serverAddressIsCheckedSavedAndShownOnTheNextStart() {
        assertEquals("relay.example", text(R.id.serverInput))
        type(R.id.serverInput, " Cars.Example.ORG. ")
        assertEquals(View.GONE, view(R.id.serverError).visibility)
        assertTrue(text(R.id.lead).contains("cars.example.org"))

        type(R.id.serverInput, "cars")
        assertEquals(View.VISIBLE, view(R.id.serverError).visibility)
        assertTrue(text(R.id.lead).contains("cars.example.org"))
        assertEquals("cars.example.org", launchApp().get().findViewById<EditText>(R.id.serverInput).text.toString())
    }

    @Test
    fun checklistAsksForWhatIsMissingAndShowsGrantsOnResume() {
        assertTrue(text(R.id.micStatus).endsWith(activity.getString(R.string.setup_microphone_why)))
        view(R.id.accButton).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.nextStartedActivity.action)
        view(R.id.accHint).performClick()
        assertEquals(Uri.parse("package:show.oriel"), shadow.nextStartedActivity.data)
        view(R.id.notifButton).performClick()
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadow.lastRequestedPermission.requestedPermissions)
        view(R.id.micButton).performClick()
        val request = shadow.lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)

        shadowOf(activity.application).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "show.oriel/show.oriel.InputService")
        controller.pause().resume()
        for (row in listOf(R.id.accStatus, R.id.micStatus, R.id.notifStatus)) assertTrue(text(row).endsWith("granted"))
        for (button in listOf(R.id.accButton, R.id.micButton, R.id.notifButton)) {
            assertEquals(View.GONE, view(button).visibility)
        }
    }

    @Test
    fun connectChecksItsInputsAsksPermissionsAndReportsARefusedCapture() {
        type(R.id.serverInput, "cars")
        view(R.id.connectButton).performClick()
        assertEquals("Set a valid server address first", status())
        type(R.id.serverInput, "127.0.0.1")
        type(R.id.codeInput, "12345")
        view(R.id.connectButton).performClick()
        assertEquals("Enter the 6-digit code shown in the car", status())

        type(R.id.codeInput, "123456")
        activity.findViewById<EditText>(R.id.codeInput).onEditorAction(EditorInfo.IME_ACTION_GO)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Accessibility service is off"))
        val request = shadow.lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO, POST_NOTIFICATIONS), request.requestedPermissions)
        view(R.id.connectButton).performClick()
        assertSame(request, shadow.lastRequestedPermission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertTrue(status()!!.startsWith("Microphone permission is required"))

        shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
        view(R.id.connectButton).performClick()
        val notifications = shadow.lastRequestedPermission
        activity.onRequestPermissionsResult(notifications.requestCode, notifications.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        val dialog = shadow.nextStartedActivityForResult
        shadow.receiveResult(dialog.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Screen sharing was not allowed", status())
    }

    @Test
    fun qrForTheConfiguredHostFillsTheCodeAndConnects() {
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS)
        type(R.id.serverInput, "127.0.0.1")
        GmsBarcodeScanning.heldUp = "https://127.0.0.1/p/654321"
        view(R.id.scanButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("654321", text(R.id.codeInput))
        val capture = activity.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        assertEquals(capture.component, shadow.nextStartedActivityForResult.intent.component)
    }

    @Test
    fun scanNeedsAHostAQrAndOneForThatHost() {
        type(R.id.serverInput, "cars")
        view(R.id.scanButton).performClick()
        assertEquals("Set a valid server address first", status())
        type(R.id.serverInput, "127.0.0.1")
        for ((held, message) in listOf(null to "QR scanner unavailable: no code in front of the camera",
            "https://relay.example/p/654321" to "QR is not for your configured server")) {
            GmsBarcodeScanning.heldUp = held
            view(R.id.scanButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(message, status())
        }
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun statusShowsThePhaseAndLocksTheInputsWhileBusy() {
        SessionState.update(Phase.RECONNECTING)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Reconnecting", text(R.id.statusText))
        assertEquals(activity.getColor(R.color.accent), view(R.id.statusDot).backgroundTintList!!.defaultColor)
        assertEquals(View.VISIBLE, view(R.id.stopButton).visibility)
        assertFalse(view(R.id.connectButton).isEnabled || view(R.id.codeInput).isEnabled || view(R.id.serverInput).isEnabled)

        SessionState.update(Phase.ERROR, "Server busy, try again")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Server busy, try again", text(R.id.statusText))
        assertEquals(activity.getColor(R.color.error), activity.findViewById<TextView>(R.id.statusText).currentTextColor)
        assertEquals(View.GONE, view(R.id.stopButton).visibility)
        assertTrue(view(R.id.connectButton).isEnabled && view(R.id.scanButton).isEnabled)
    }
}
