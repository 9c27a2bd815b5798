package show.oriel

import android.content.Context
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Small helpers for the server host setting and the pairing flow. */
object Prefs {
    private const val FILE = "oriel"
    private const val KEY_HOST = "server_host"

    // RFC 1123 hostname, per-label length and total length capped.
    private val HOST_RE = Regex(
        """^(?=.{1,253}$)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+$"""
    )
    private val CODE_RE = Regex("""^\d{6}$""")

    /** Canonical form used for persistence and QR comparison: trimmed, lowercased,
     *  trailing root dot dropped. */
    fun normalizeHost(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).trimEnd('.')

    /**
     * Needs at least two labels and lowercase input, so callers normalize first; a bare single
     * label fails.
     */
    fun isValidHost(host: String): Boolean =
        HOST_RE.matches(host)

    /** A pairing code is exactly six decimal digits ([000000, 999999], zeros kept). */
    fun isValidCode(code: String): Boolean =
        CODE_RE.matches(code)

    /**
     * A missing or invalid stored value falls back to the default host.
     */
    fun serverHost(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_HOST, null)
            ?.takeIf { isValidHost(it) }
            ?: "relay.example"

    /**
     * Stored as given; no check here, but serverHost ignores a stored value that fails
     * isValidHost.
     */
    fun setServerHost(context: Context, host: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_HOST, host).apply()
    }

    // Exactly /p/ followed by a six-digit code.
    private val QR_PATH_RE = Regex("""^/p/(\d{6})$""")

    /** Accepts a QR only if it is `https://<configuredHost>/p/<6 digits>` — exact
     *  host (not a substring), no userinfo, only the default port, no query or
     *  fragment, no trailing path/slash. Anything else is rejected. */
    fun codeFromQr(raw: String, configuredHost: String): String? {
        val uri = try { URI(raw.trim()) } catch (e: URISyntaxException) { return null }
        if (!"https".equals(uri.scheme, ignoreCase = true)) return null
        if (uri.rawUserInfo != null) return null            // no userinfo before the host
        // Case and a trailing dot in the QR host are ignored; configuredHost must already be
        // normalized. A null host (no server part) is rejected.
        if (uri.host?.let(::normalizeHost) != configuredHost) return null
        // -1 means the URI gives no port.
        if (uri.port != -1 && uri.port != 443) return null  // only the default https port
        if (uri.rawQuery != null || uri.rawFragment != null) return null
        val path = uri.rawPath ?: return null
        // Returns the digits as a string, keeping leading zeros.
        return QR_PATH_RE.matchEntire(path)?.groupValues?.get(1)
    }
}
