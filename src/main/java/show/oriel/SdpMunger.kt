/*
 * Rewrites SDP text so each Opus payload type gets a fixed set of fmtp parameters and, if no ptime
 * attribute exists, a 10 ms ptime line. Payload numbers come from Opus rtpmap lines. Each matching
 * fmtp line is rebuilt, or a new one is inserted after its rtpmap line.
 */
package show.oriel

object SdpMunger {

    /** Parameters set on every Opus fmtp line. */
    private const val OPUS_PARAMS =
        "stereo=1;sprop-stereo=1;maxaveragebitrate=128000;minptime=10"

    private val OVERRIDDEN = setOf("stereo", "sprop-stereo", "maxaveragebitrate", "minptime")
    private val OPUS_RTPMAP = Regex("^a=rtpmap:(\\d+) opus/48000(/\\d+)?$", RegexOption.IGNORE_CASE)
    private const val PTIME_LINE = "a=ptime:10"

    /** Forces the Opus fmtp parameters, and a ptime line if none exists, into the SDP. */
    fun mungeOpus(sdp: String): String {
        val sep = if ("\r\n" in sdp) "\r\n" else "\n"
        val lines = sdp.split(sep).toMutableList()

        val opusPts = lines.mapNotNull { OPUS_RTPMAP.find(it.trim())?.groupValues?.get(1) }.toSet()

        for (pt in opusPts) {
            val fmtpIdx = lines.indexOfFirst { it.startsWith("a=fmtp:$pt ") }
            if (fmtpIdx >= 0) {
                // Other parameters are kept and the forced keys are dropped in any letter case, so
                // a=fmtp:111 minptime=20;useinbandfec=1 becomes a=fmtp:111 useinbandfec=1 followed
                // by the four forced parameters.
                val kept = lines[fmtpIdx].substringAfter(' ').split(';')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && it.substringBefore('=').trim().lowercase() !in OVERRIDDEN }
                lines[fmtpIdx] = "a=fmtp:$pt " + (kept + OPUS_PARAMS.split(';')).joinToString(";")
            } else {
                val rtpIdx = lines.indexOfFirst { it.startsWith("a=rtpmap:$pt ") }
                if (rtpIdx >= 0) lines.add(rtpIdx + 1, "a=fmtp:$pt $OPUS_PARAMS")
            }
        }
        // The ptime line goes after the fmtp line of the first Opus type, in rtpmap order.
        if (opusPts.isNotEmpty() && lines.none { it.startsWith("a=ptime:") }) {
            val idx = lines.indexOfFirst { it.startsWith("a=fmtp:${opusPts.first()} ") }
            if (idx >= 0) lines.add(idx + 1, PTIME_LINE)
        }
        return lines.joinToString(sep)
    }
}
