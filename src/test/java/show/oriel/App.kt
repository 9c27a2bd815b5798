package show.oriel

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import relay.Relay

/** Starts the app as a tap on its icon does: the launcher intent that the manifest declares. */
fun launchApp(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent).setup()
}

/** Starts the relay and car stand-in, trusted by this run as README says. */
fun startRelay(): Relay {
    System.setProperty("javax.net.ssl.trustStore", Relay.trustStore.path)
    System.setProperty("javax.net.ssl.trustStorePassword", Relay.TRUST_STORE_PASSWORD)
    SessionState.update(Phase.IDLE)
    return Relay()
}

/** Runs the main looper until [done], for ten seconds at most. */
fun idleUntil(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun awaitPhase(phase: Phase) {
    idleUntil { SessionState.status.value.phase == phase }
    assertEquals(phase, SessionState.status.value.phase)
}
