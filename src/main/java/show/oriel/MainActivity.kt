/*
 * Runs the setup-and-connect screen: the user enters a server host, which is checked and saved as
 * they type, and works through a permission checklist that refreshes whenever the activity
 * resumes. A code is typed or read from a QR, and a connect attempt runs as a chain: connect
 * stores pendingCode and pendingHost, connectPermissions asks for any missing runtime permissions,
 * requestScreenCapture opens the system capture dialog, and the screenCapture callback passes the
 * grant to StreamService.start. The pending pair is the only state the chain shares, and every way
 * out of it clears the pair so a new attempt can begin. Session status comes back through
 * SessionState.status, collected while STARTED, and render shows it in the status line, the dot
 * and the enabled state of the inputs.
 */
package show.oriel

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch

/**
 * The three launchers are created as property initialisers because AndroidX requires
 * registerForActivityResult to be called before the activity reaches STARTED.
 */
class MainActivity : ComponentActivity() {

    private lateinit var serverInput: EditText
    private lateinit var serverError: TextView
    private lateinit var accStatus: TextView
    private lateinit var accButton: Button
    private lateinit var micStatus: TextView
    private lateinit var micButton: Button
    private lateinit var notifStatus: TextView
    private lateinit var notifButton: Button
    private lateinit var scanButton: Button
    private lateinit var codeInput: EditText
    private lateinit var connectButton: Button
    private lateinit var statusText: TextView
    private lateinit var statusDot: View
    private lateinit var stopButton: Button
    private lateinit var lead: TextView

    /**
     * The one running pulse animation, kept so render can cancel it before starting another; null
     * whenever no phase is busy.
     */
    private var dotPulse: ObjectAnimator? = null

    // Values captured between the permission round-trips and the screen-capture
    // dialog. Cleared on every terminal outcome.
    private var pendingCode: String? = null
    /**
     * The host is captured at connect time together with the code, so the capture result is paired
     * with the host that was valid when the attempt began.
     */
    private var pendingHost: String? = null

    // One launcher per ActivityResultContract, registered once as properties.
    private val singlePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            refreshChecklist()
            // This launcher serves both the microphone and notification buttons, so the checklist
            // is refreshed whatever the outcome.
            if (!granted) {
                // On denial, open the app's settings page.
                openAppInfo()
            }
        }

    private val connectPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            refreshChecklist()
            // Checklist buttons use singlePermission, so results here come only from connect. The
            // pending fields are not saved across recreation, so a result arriving in a new
            // instance finds null and stops.
            if (pendingCode == null) return@registerForActivityResult
            // Only the microphone is required. For example, if the microphone is granted but
            // notifications are denied, the capture dialog still opens.
            if (hasMic()) {
                requestScreenCapture()
            } else {
                clearPending()
                showError("Microphone permission is required (Android needs it to capture internal audio)")
            }
        }

    private val screenCapture =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val code = pendingCode
            val host = pendingHost
            clearPending()
            val data = result.data
            // A cancelled dialog gives a non-OK result. Null code or host, as after recreation, is
            // reported the same way as a refusal.
            if (result.resultCode == RESULT_OK && data != null && code != null && host != null) {
                StreamService.start(this, result.resultCode, data, code, host)
            } else {
                showError("Screen sharing was not allowed")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val root = findViewById<View>(R.id.root)
        // The root is padded by the system bar, cutout and keyboard insets so the fields stay
        // visible above the soft keyboard. Returning CONSUMED keeps child views from applying the
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        serverInput = findViewById(R.id.serverInput)
        serverError = findViewById(R.id.serverError)
        accStatus = findViewById(R.id.accStatus)
        accButton = findViewById(R.id.accButton)
        micStatus = findViewById(R.id.micStatus)
        micButton = findViewById(R.id.micButton)
        notifStatus = findViewById(R.id.notifStatus)
        notifButton = findViewById(R.id.notifButton)
        scanButton = findViewById(R.id.scanButton)
        codeInput = findViewById(R.id.codeInput)
        connectButton = findViewById(R.id.connectButton)
        statusText = findViewById(R.id.statusText)
        statusDot = findViewById(R.id.statusDot)
        stopButton = findViewById(R.id.stopButton)
        lead = findViewById(R.id.lead)

        // Keep the icon and text centred as a group whenever the button is laid out.
        scanButton.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> centerIcon(v as Button) }

        // On a fresh start the field is filled from Prefs; after a rotation it
        // restores its own text.
        if (savedInstanceState == null) serverInput.setText(Prefs.serverHost(this))
        // The setText above runs before the watcher is attached, so the lead is rendered here
        // explicitly.
        renderLead()
        serverInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // This runs on every edit. Only valid hosts are written to Prefs, so a half-typed
                // address keeps the last valid one stored, and renderLead falls back to it.
                val host = Prefs.normalizeHost(s?.toString().orEmpty())
                val valid = Prefs.isValidHost(host)
                serverError.visibility = if (valid) View.GONE else View.VISIBLE
                if (valid) Prefs.setServerHost(this@MainActivity, host)
                renderLead()
            }
        })

        accButton.setOnClickListener { startActivitySafely(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        findViewById<TextView>(R.id.accHint).setOnClickListener { openAppInfo() }
        micButton.setOnClickListener { singlePermission.launch(Manifest.permission.RECORD_AUDIO) }
        notifButton.setOnClickListener {
            // On older APIs refreshChecklist hides this button. The check also ensures
            // POST_NOTIFICATIONS, which exists only from API 33, is never requested there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) singlePermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        scanButton.setOnClickListener { scanQr() }
        connectButton.setOnClickListener { connect(codeInput.text.toString().trim()) }
        codeInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                // Returning true consumes Done and Go so the IME does not also run its default
                // action. Other actions fall through unhandled.
                connect(codeInput.text.toString().trim()); true
            } else false
        }
        stopButton.setOnClickListener { if (SessionState.isActive()) StreamService.stop(this) }

        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts on
            // return, so render never updates views of a stopped activity.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                SessionState.status.collect { render(it) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Grants made in the system settings screens return no result to this activity, so they
        // are picked up here when the user comes back.
        refreshChecklist()
    }

    /** The configured host if it is valid, else `null`. */
    private fun configuredHost(): String? {
        // The field is read instead of Prefs, so an invalid current entry gives null even when an
        // older valid host is stored.
        val host = Prefs.normalizeHost(serverInput.text.toString())
        return if (Prefs.isValidHost(host)) host else null
    }

    private fun scanQr() {
        // Anchor the expected host before opening the scanner: a QR that does not
        // name it is a foreign code and is rejected.
        val host = configuredHost()
        if (host == null) {
            showError("Set a valid server address first")
            return
        }
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(this, options).startScan()
            .addOnSuccessListener { barcode ->
                when (val code = Prefs.codeFromQr(barcode.rawValue.orEmpty(), host)) {
                    null -> showError("QR is not for your configured server")
                    else -> {
                        // The field is filled so the user sees the code that was used, then the
                        // code is connected directly without rereading the field.
                        codeInput.setText(code)
                        connect(code)
                    }
                }
            }
            .addOnFailureListener { e ->
                L.w("QR scanner failed", e)
                showError("QR scanner unavailable: " + e.message)
            }
    }

    private fun connect(code: String) {
        // This guard blocks a second attempt while a session is active or a permission or capture
        // dialog is still pending; a non-null pendingCode marks an attempt in flight.
        if (SessionState.isActive() || pendingCode != null) return

        val host = configuredHost()
        if (host == null) {
            showError("Set a valid server address first")
            return
        }
        if (!Prefs.isValidCode(code)) {
            showError("Enter the 6-digit code shown in the car")
            return
        }
        hideKeyboard()
        // Accessibility is advisory: the user is warned and the connect attempt continues.
        if (!InputService.isEnabled(this)) {
            Toast.makeText(
                this,
                "Accessibility service is off: the car can watch but not control the phone",
                Toast.LENGTH_LONG
            ).show()
        }
        // Both values are stored before any dialog opens so the result callbacks can read them.
        pendingCode = code
        pendingHost = host

        // For example, on API 34 with the microphone granted and notifications not granted, the
        // list is [POST_NOTIFICATIONS] and goes to connectPermissions. An empty list skips
        // straight to the capture dialog.
        val missing = buildList {
            if (!hasMic()) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotifications()) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (missing.isEmpty()) requestScreenCapture() else connectPermissions.launch(missing.toTypedArray())
    }

    private fun requestScreenCapture() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and later, the default-display config limits the dialog to capturing the
            // whole default display rather than letting the user pick a single app.
            mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            mpm.createScreenCaptureIntent()
        }
        try {
            screenCapture.launch(intent)
        } catch (t: Throwable) {
            // No launchable activity for the capture dialog must not crash the Activity.
            clearPending()
            showError("Could not open the screen capture dialog: " + t.message)
        }
    }

    private fun clearPending() {
        pendingCode = null
        pendingHost = null
    }

    private fun render(status: SessionStatus) {
        val busy = status.phase.isActive()
        // IDLE shows a fixed string. Other phases show the detail if present, else the phase name
        // in sentence case; for example, RECONNECTING becomes "Reconnecting".
        statusText.text = when (status.phase) {
            Phase.IDLE -> getString(R.string.status_idle)
            else -> status.detail ?: status.phase.name.lowercase()
                .replaceFirstChar { it.uppercase() }
        }
        statusText.setTextColor(
            getColor(if (status.phase == Phase.ERROR) R.color.error else R.color.text_primary)
        )

        // Dot colour and pulse rate signal the phase.
        statusDot.backgroundTintList = ColorStateList.valueOf(
            getColor(
                when (status.phase) {
                    Phase.STREAMING -> R.color.ok
                    Phase.ERROR -> R.color.error
                    Phase.RECONNECTING, Phase.CONNECTING, Phase.PAIRED -> R.color.accent
                    else -> R.color.text_tertiary
                }
            )
        )

        // Cancelling stops the animation wherever it is, so alpha is reset to 1. Without this, the
        // dot could stay dimmed after the phase stops being busy.
        dotPulse?.cancel()
        statusDot.alpha = 1f
        dotPulse = if (busy) {
            // The dot fades between full and 30% opacity and back, indefinitely, until the next
            // render cancels it.
            ObjectAnimator.ofFloat(statusDot, View.ALPHA, 1f, 0.3f).apply {
                // Slower while streaming.
                duration = if (status.phase == Phase.STREAMING) 1600L else 700L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        } else null

        stopButton.visibility = if (busy) View.VISIBLE else View.GONE
        // Host and code inputs are disabled and dimmed while busy, matching the guard in connect.
        for (v in arrayOf(connectButton, scanButton, codeInput, serverInput)) {
            v.isEnabled = !busy
            v.alpha = if (busy) 0.35f else 1f
        }
    }

    private fun renderLead() {
        // The host is escaped because it is inserted into an HTML template, so characters such as
        // < or & in a typed host are shown as text and not parsed as markup.
        val host = Html.escapeHtml(configuredHost() ?: Prefs.serverHost(this))
        lead.text = Html.fromHtml(
            getString(R.string.lead, host),
            Html.FROM_HTML_MODE_COMPACT,
        )
    }

    /**
     * Pads both sides so the icon-and-text group sits centred in the button.
     * No-ops once the padding is right; the `post` defers the write out of the
     * layout in progress.
     */
    private fun centerIcon(button: Button) {
        val icon = button.compoundDrawablesRelative[0] ?: return
        val textWidth = button.paint.measureText(button.text.toString())
        val group = icon.intrinsicWidth + button.compoundDrawablePadding + textWidth
        // For example, with width 300, icon 24, drawable padding 8 and text width 100, the group
        // is 132 and the inset is 84. Text wider than the button gives a negative value, which is
        // clamped to 0.
        val inset = ((button.width - group) / 2f).toInt().coerceAtLeast(0)
        // Setting padding triggers another layout, which calls this method again. Once the padding
        // matches, nothing is posted and the loop ends.
        if (button.paddingStart != inset) {
            button.post { button.setPaddingRelative(inset, button.paddingTop, inset, button.paddingBottom) }
        }
    }

    private fun showError(message: String) {
        // A live session keeps its own status; transient errors must not hide it.
        if (SessionState.isActive()) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        else SessionState.update(Phase.ERROR, message)
    }

    private fun refreshChecklist() {
        setRow(accStatus, accButton, getString(R.string.setup_accessibility),
            getString(R.string.setup_accessibility_why), InputService.isEnabled(this))
        setRow(micStatus, micButton, getString(R.string.setup_microphone),
            getString(R.string.setup_microphone_why), hasMic())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRow(notifStatus, notifButton, getString(R.string.setup_notifications),
                getString(R.string.setup_notifications_why), hasNotifications())
        } else {
            // Nothing to grant below API 33; say so instead of leaving a blank row.
            notifStatus.text = twoLine(getString(R.string.setup_notifications),
                getString(R.string.status_not_needed), R.color.text_tertiary)
            // Hiding the button also removes the only place that could launch the API 33
            // permission on older systems.
            notifButton.visibility = View.GONE
        }
    }

    private fun setRow(status: TextView, button: Button, label: String, why: String, ok: Boolean) {
        // A granted row shows the status_ok string in the ok colour. A pending row shows why the
        // permission is needed, in the tertiary colour.
        status.text = if (ok) twoLine(label, getString(R.string.status_ok), R.color.ok)
        else twoLine(label, why, R.color.text_tertiary)
        // Granted rows shed their button entirely — the status line carries it.
        button.visibility = if (ok) View.GONE else View.VISIBLE
    }

    /** Label over a smaller, coloured status line. */
    private fun twoLine(label: String, status: String, colorRes: Int): CharSequence {
        val span = SpannableStringBuilder(label).append('\n')
        // The colour and size spans start after the newline, so only the status line is styled and
        // the label keeps the view's own style.
        val start = span.length
        span.append(status)
        span.setSpan(ForegroundColorSpan(getColor(colorRes)), start, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The true flag makes 13 a size in dp, not in pixels.
        span.setSpan(AbsoluteSizeSpan(13, true), start, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    private fun hasMic(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun hasNotifications(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun openAppInfo() {
        // The package URI opens this app's own details page, where permissions can be granted by
        // hand.
        startActivitySafely(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    // Launching must not itself crash the Activity if no matching screen exists.
    private fun startActivitySafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Throwable) {
            // Any failure, such as no activity handling the intent, becomes a short toast. All
            // callers open settings screens, which is why the message names settings.
            Toast.makeText(this, "Could not open settings", Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideKeyboard() {
        // The window token from codeInput identifies the window whose keyboard is closed. Clearing
        // focus then leaves no field holding the cursor.
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(codeInput.windowToken, 0)
        codeInput.clearFocus()
    }
}
