/*
 * Drives Signaling against a relay started for each test and checks, in order, what reaches its
 * listener. Every listener callback turns into one string in the events queue: "open", "closed",
 * the message's "" field, or the failure's user message. Each assertion then compares the next
 * string taken from that queue.
 */
package show.oriel

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalingTest {
    private val events = LinkedBlockingQueue<String>()
    private val listener = object : Signaling.Listener {
        override fun onOpen() {
            events.add("open")
        }
        override fun onMessage(msg: JSONObject) {
            // A message without a "" field still adds one event: optString gives an empty string
            // for it.
            events.add(msg.optString(""))
        }
        override fun onClosed() {
            events.add("closed")
        }
        override fun onFailure(userMessage: String) {
            events.add(userMessage)
        }
    }

    private fun connect(code: String) =
        Signaling(relay.Relay.HOST, code, "Pixel", Handler(Looper.getMainLooper()), listener).also { it.connect() }

    private fun next(): String? {
        idleUntil { events.isNotEmpty() }
        return events.poll()
    }

    @Test
    fun openSocketCarriesMessagesBothWaysUntilTheCarCloses() {
        startRelay().use { relay ->
            val signaling = connect(relay.code)
            assertEquals("open", next())
            signaling.send(JSONObject().put("", "ice"))
            assertEquals("ice", relay.received.poll(10, TimeUnit.SECONDS)?.optString(""))
            relay.command("home")
            assertEquals("home", next())
            relay.command("bye")
            assertEquals("bye", next())
            assertEquals("closed", next())
        }
    }

    @Test
    fun refusalsGiveTheirUserMessages() {
        startRelay().use { relay ->
            connect("12345")
            assertEquals("Invalid code", next())
            // Adds one, wraps at a million and pads back to six digits, so the code is well formed
            // but never the car's. For example, 999999 gives 000000, and the relay answers 404.
            connect("%06d".format((relay.code.toInt() + 1) % 1_000_000))
            assertEquals("Code invalid or expired", next())
            connect(relay.code)
            assertEquals("open", next())
            // The socket opened just above stays paired, so this second connection with the right
            // code gets 409.
            connect(relay.code)
            assertEquals("Server busy, try again", next())
        }
    }
}
