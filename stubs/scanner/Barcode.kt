// Part of the code scanner stand-in (see CodeScanner.kt): a scanned code, with only what the app reads.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
