/*
 * Immutable snapshot of a session phase with optional detail text.
 */
package show.oriel

data class SessionStatus(
    val phase: Phase,
    val detail: String? = null,
)
