package show.oriel

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.os.Looper
import android.view.Display
import java.time.Duration
import android.widget.Button
import android.widget.EditText
import capture.ScreenCaptureGrant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val grant = ScreenCaptureGrant()

    /** Types [code] for the relay stand-in, connects and grants the capture; the system starts the service. */
    private fun connect(activity: Activity, code: String): ServiceController<StreamService> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        activity.findViewById<EditText>(R.id.serverInput).setText(relay.Relay.HOST)
        activity.findViewById<EditText>(R.id.codeInput).setText(code)
        activity.findViewById<Button>(R.id.connectButton).performClick()
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, grant.result())
        return Robolectric.buildService(StreamService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    @Test
    fun typedCodeStreamsToTheCarUntilTheStopButton() {
        startRelay().use { relay ->
            val activity = launchApp().get()
            val service = connect(activity, relay.code)
            awaitPhase(Phase.STREAMING)
            val offer = relay.received.first { it.optString("") == "offer" }.getString("sdp")
            assertTrue(offer.contains("a=fmtp:111 useinbandfec=1;stereo=1;sprop-stereo=1;maxaveragebitrate=128000;minptime=10\r\na=ptime:10"))
            // PlaybackAudio reached the module's record (this host then refuses the playback capture itself).
            assertFalse(ShadowLog.getLogsForTag("Oriel").any { it.msg.startsWith("Internal audio unavailable") })

            activity.findViewById<Button>(R.id.stopButton).performClick()
            assertEquals(StreamService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            service.destroy()
            assertEquals(Phase.IDLE, SessionState.status.value.phase)
            assertFalse(grant.running)
        }
    }

    @Test
    fun codeThatNoCarShowsEndsInSignalingsMessage() {
        startRelay().use { relay ->
            connect(launchApp().get(), "%06d".format((relay.code.toInt() + 1) % 1_000_000))
            awaitPhase(Phase.ERROR)
            assertEquals("Code invalid or expired", SessionState.status.value.detail)
            assertFalse(grant.running)
        }
    }

    @Test
    fun captureFollowsTheScreenUntilTheSystemEndsTheProjection() {
        startRelay().use { relay ->
            connect(launchApp().get(), relay.code)
            awaitPhase(Phase.STREAMING)
            ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w470dp-h320dp")
            idleUntil { ShadowLog.getLogsForTag("Oriel").any { it.msg == "Capture resized 470x320" } }
            assertTrue(ShadowLog.getLogsForTag("Oriel").any { it.msg == "Capture resized 470x320" })

            grant.endBySystem()
            awaitPhase(Phase.IDLE)
        }
    }

    @Test
    fun carControlsThePhoneWhileStreamingUntilItHangsUp() {
        startRelay().use { relay ->
            val input = Robolectric.setupService(InputService::class.java)
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(input)
            connect(launchApp().get(), relay.code)
            awaitPhase(Phase.STREAMING)
            assertTrue(relay.command("tap 100 200") && relay.command("swipe 10 400 300 400") && relay.command("home"))
            idleUntil { shadowOf(input).globalActionsPerformed.isNotEmpty() }
            assertEquals(2, shadowOf(input).gesturesDispatched.size)
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(input).globalActionsPerformed)

            relay.command("bye")
            awaitPhase(Phase.IDLE)
            assertFalse(grant.running)
        }
    }

    @Test
    fun relayLostAfterOpeningIsRetriedABoundedNumberOfTimes() {
        val relay = startRelay()
        connect(launchApp().get(), relay.code)
        awaitPhase(Phase.STREAMING)
        relay.close()
        awaitPhase(Phase.RECONNECTING)
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            SessionState.status.value.phase == Phase.ERROR
        }
        assertTrue(SessionState.status.value.detail!!.startsWith("Can't reach server"))
        assertFalse(grant.running)
    }
}
