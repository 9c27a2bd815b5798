/*
 * Opens a WebSocket to the host's ws/phone path, with code and device as query parameters, and
 * relays JSON frames to a Listener. OkHttp runs its callbacks on its own threads. Each callback is
 * re-posted to the given Handler and dropped once close() has run, so the listener runs on the
 * handler's thread only while the connection is live. After opening, a ping goes out every 20
 * seconds until close(). close() acts only once: it stops pings and shuts down the client's
 * dispatcher and pooled connections.
 */
package show.oriel

import android.os.Handler
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

class Signaling(
    private val host: String,
    private val code: String,
    private val device: String,
    private val handler: Handler,
    private val listener: Listener
) {
    interface Listener {
        fun onOpen()
        fun onMessage(msg: JSONObject)
        fun onClosed()
        fun onFailure(userMessage: String)
    }

    /**
     * A read timeout of 0 disables it, so an idle socket waiting for server frames is not dropped.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null
    /**
     * Set once by close() and checked in every posted callback, so nothing reaches the listener
     * afterwards.
     */
    @Volatile private var closedByUs = false
    // Whether this connection ever opened; shapes the failure message
    // (connection lost vs server unreachable).
    @Volatile private var opened = false

    /**
     * Reschedules itself on the handler. close() removes the queued run, and the check stops any
     * run that happens after close().
     */
    private val pingTask = object : Runnable {
        override fun run() {
            if (closedByUs) return
            send(JSONObject().put("", "ping"))
            handler.postDelayed(this, PING_INTERVAL_MS)
        }
    }

    fun connect() {
        // HttpUrl only accepts http or https, and OkHttp upgrades this https request to a secure
        // WebSocket.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .addPathSegments("ws/phone")
            .addQueryParameter("code", code)
            .addQueryParameter("device", device)
            .build()
        L.sensitive("Signaling connect $url")

        val request = Request.Builder().url(url).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                handler.post {
                    if (closedByUs) return@post
                    L.i("Signaling connected")
                    listener.onOpen()
                    handler.postDelayed(pingTask, PING_INTERVAL_MS)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    L.w("Ignoring non-JSON signaling frame")
                    return
                }
                // Replies to our ping are not passed on.
                if (msg.optString("") == "pong") return
                handler.post {
                    if (closedByUs) return@post
                    listener.onMessage(msg)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal 1000 close so that onClosed follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post {
                    if (closedByUs) return@post
                    L.i("Signaling closed by server ($code)")
                    listener.onClosed()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val httpCode = response?.code
                handler.post {
                    if (closedByUs) return@post
                    L.w("Signaling failure (http=$httpCode, opened=$opened): ${t.message}")
                    listener.onFailure(describeFailure(httpCode, t))
                }
            }
        })
    }

    /**
     * HTTP codes come from the handshake response. With no response, a connection that had opened
     * reports a loss, and otherwise the error is an unknown host or the exception text. For
     * example, 410 gives Server error (HTTP 410).
     */
    private fun describeFailure(http: Int?, t: Throwable): String = when (http) {
        404 -> "Code invalid or expired"
        400 -> "Invalid code"
        403 -> "Server refused the connection (403)"
        429 -> "Too many attempts, wait a minute"
        409, 503 -> "Server busy, try again"
        null -> when {
            opened -> "Connection to server lost"
            t is UnknownHostException -> "Server not found, check the server address"
            else -> "Can't reach server: ${t.message ?: t.javaClass.simpleName}"
        }
        else -> "Server error (HTTP $http)"
    }

    fun send(msg: JSONObject): Boolean {
        val text = msg.toString()
        // Messages over 64K characters are reported as false and are not sent.
        if (text.length > MAX_MESSAGE_BYTES) {
            L.w("Dropping oversized signaling message (${text.length} bytes)")
            return false
        }
        // False when not connected, or when OkHttp refuses the send because the socket is closing
        // or its queue is full.
        return ws?.send(text) ?: false
    }

    fun close() {
        if (closedByUs) return
        closedByUs = true
        handler.removeCallbacks(pingTask)
        ws?.close(1000, "")
        ws = null
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    companion object {
        private const val PING_INTERVAL_MS = 20_000L
        private const val MAX_MESSAGE_BYTES = 64 * 1024
    }
}
