package show.oriel

import android.util.Log

/** The app's logger over android.util.Log, under one tag. */
object L {
    private const val TAG = "Oriel"

    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
    }

    fun e(msg: String, t: Throwable? = null) {
        Log.e(TAG, msg, t)
    }

    /** A line that carries the pairing code: written only where debug logging is switched on. */
    fun sensitive(msg: String) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, msg)
    }
}
