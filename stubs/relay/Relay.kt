/*
 * Stand-in for the relay server and the car's display, neither of which is on this machine. It serves
 * wss on port 443 of this machine (MockWebServer with okhttp-tls), with a certificate made at start for
 * the host it serves and saved in a trust store for the app's run (README). The car shows a fresh
 * 6-digit code and its QR text https://HOST/p/CODE. GET /ws/phone?code=CODE&device=NAME is refused with
 * 400 for a code that is not six digits, 404 for a code that this car does not show and 409 while the
 * car already has a phone; otherwise the socket opens and the car learns the device name. The car
 * answers the phone's offer with an answer made from it, sends its ICE candidate, keeps the phone's
 * candidates, answers {"": "ping"} with {"": "pong"}, and from its console (main) sends control
 * messages and a hang-up.
 */
package relay

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class Relay : Dispatcher(), Closeable {
    val host = HOST
    val code = "%06d".format(Random.nextInt(1_000_000))
    val qr = "https://$host/p/$code"
    /** What the car has received from the phone, oldest first. */
    val received = LinkedBlockingQueue<JSONObject>()
    private var paired = false
    @Volatile private var phone: WebSocket? = null
    private val server = MockWebServer()

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName(host), 443)
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val given = url.queryParameter("code").orEmpty()
        val status = when {
            url.encodedPath != "/ws/phone" || !given.matches(Regex("\\d{6}")) -> 400
            given != code -> 404
            paired -> 409
            else -> 101
        }
        if (status != 101) return MockResponse().setResponseCode(status)
        paired = true
        println("Phone '${url.queryParameter("device")}' paired")
        return MockResponse().withWebSocketUpgrade(car)
    }

    private val car = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            phone = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when (msg.optString("")) {
                "ping" -> {
                    send(JSONObject().put("", "pong"))
                    return
                }
                "offer" -> {
                    send(JSONObject().put("", "answer").put("sdp", answer(msg.getString("sdp"))))
                    send(JSONObject().put("", "ice").put("sdpMid", "0").put("sdpMLineIndex", 0)
                        .put("candidate", "candidate:1 1 udp 2122260223 $host 50000 typ host"))
                }
            }
            println("From the phone: ${msg.optString("")}")
            received.add(msg)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = unpair()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = unpair()
    }

    @Synchronized
    private fun unpair() {
        phone = null
        paired = false
        println("Phone gone")
    }

    /** The car accepts each media section of the offer, receiving what the phone sends. */
    private fun answer(offer: String) = offer.split("\r\n", "\n").filter { it.isNotEmpty() && !it.startsWith("a=msid") }
        .joinToString("\r\n", postfix = "\r\n") {
            when {
                it.startsWith("o=") -> "o=- ${System.nanoTime()} 2 IN IP4 $host"
                it == "a=sendonly" || it == "a=sendrecv" -> "a=recvonly"
                else -> it
            }
        }

    private fun send(msg: JSONObject) = phone?.send(msg.toString()) ?: false

    /**
     * A console command of the car: "tap X Y", "swipe X Y X2 Y2 [MS]" (screen pixels), "back", "home",
     * "recents", or "bye", which hangs up and closes the phone's socket.
     */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val n = words.drop(1).mapNotNull { it.toDoubleOrNull() }
        val msg = JSONObject().put("", words[0])
        when {
            words[0] == "tap" && n.size == 2 -> msg.put("x", n[0]).put("y", n[1])
            words[0] == "swipe" && n.size >= 4 -> msg.put("x", n[0]).put("y", n[1]).put("x2", n[2]).put("y2", n[3])
                .apply { if (n.size > 4) put("ms", n[4].toLong()) }
            words[0] == "bye" -> return send(msg) && phone!!.close(1000, "bye")
            words[0] !in setOf("back", "home", "recents") -> return false
        }
        return send(msg)
    }

    override fun close() = server.shutdown()

    companion object {
        /** The relay's address on this machine; the app's server setting points at it. */
        const val HOST = "127.0.0.1"
        val trustStore = File("target/relay-truststore.p12").absoluteFile
        const val TRUST_STORE_PASSWORD = "relay-stand-in"

        // One certificate for every relay of a run, saved where the app's JVM takes its trust store.
        private val certificate: HeldCertificate by lazy {
            HeldCertificate.Builder().addSubjectAlternativeName(HOST).build().also { cert ->
                val store = KeyStore.getInstance("PKCS12").apply { load(null) }
                store.setCertificateEntry("relay", cert.certificate)
                trustStore.parentFile.mkdirs()
                trustStore.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            }
        }
    }
}

fun main() {
    Relay().use { relay ->
        println("Car code: ${relay.code}\nCar QR: ${relay.qr}\nTrust store: ${Relay.trustStore}")
        println("Commands: tap X Y, swipe X Y X2 Y2 [MS], back, home, recents, bye; end of input stops")
        generateSequence(::readLine).forEach { if (!relay.command(it)) println("Not sent: $it") }
    }
}
