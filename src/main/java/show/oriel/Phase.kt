package show.oriel

/** The phases of a streaming session, as SessionState holds them and MainActivity renders them. */
enum class Phase {
    IDLE, CONNECTING, PAIRED, STREAMING, RECONNECTING, ERROR;

    /** A session is under way: the inputs are locked and the stop button shows. */
    fun isActive(): Boolean = this != IDLE && this != ERROR
}
