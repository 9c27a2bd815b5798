/*
 * Stand-in for ML Kit's code scanner (com.google.mlkit barcode-scanning and code-scanner), which runs
 * inside Google Play services with the camera: neither is on this machine. Only the members that
 * MainActivity calls. Its camera sees the QR whose text the run holds up to it, in
 * GmsBarcodeScanning.heldUp (or the system property "qr"): startScan succeeds with a Barcode of that
 * raw value, and fails when nothing is held up. The Task is the real one from play-services-tasks.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this

        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val text = GmsBarcodeScanning.heldUp
            ?: return Tasks.forException(Exception("no code in front of the camera"))
        return Tasks.forResult(Barcode(text))
    }
}

object GmsBarcodeScanning {
    /** The text of the QR held up to the camera, or null for none. */
    @Volatile
    var heldUp: String? = System.getProperty("qr")

    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
