/*
 * Holds the process-wide session phase, published as a read-only StateFlow, plus a volatile flag
 * and a volatile JSON callback shared across threads.
 */
package show.oriel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object SessionState {

    private val _status = MutableStateFlow(SessionStatus(Phase.IDLE))
    val status: StateFlow<SessionStatus> = _status.asStateFlow()

    @Volatile
    var inputEnabled: Boolean = false

    @Volatile
    var controlSink: ((JSONObject) -> Unit)? = null

    fun isActive(): Boolean = _status.value.phase.isActive()

    /**
     * Replaces the whole status, so a call without detail clears any earlier detail.
     */
    fun update(phase: Phase, detail: String? = null) {
        _status.value = SessionStatus(phase, detail)
    }
}
