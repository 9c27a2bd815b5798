package show.oriel

import org.junit.Assert.assertEquals
import org.junit.Test

class SdpMungerTest {
    private val audio = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
    private val forced = "stereo=1;sprop-stereo=1;maxaveragebitrate=128000;minptime=10"

    @Test
    fun opusFmtpIsRewrittenOrAddedWithItsPtime() {
        assertEquals(audio + "a=fmtp:111 useinbandfec=1;$forced\r\na=ptime:10\r\n",
            SdpMunger.mungeOpus(audio + "a=fmtp:111 minptime=10;stereo=0;useinbandfec=1\r\n"))
        assertEquals(audio + "a=fmtp:111 $forced\r\na=ptime:10\r\n", SdpMunger.mungeOpus(audio))
    }

    @Test
    fun existingPtimeAndOtherCodecsAreLeftAlone() {
        val withPtime = audio + "a=ptime:20\r\n"
        assertEquals(audio + "a=fmtp:111 $forced\r\na=ptime:20\r\n", SdpMunger.mungeOpus(withPtime))
        val video = "m=video 9 UDP/TLS/RTP/SAVPF 96\na=rtpmap:96 VP8/90000\na=fmtp:96 x-google=1\n"
        assertEquals(video, SdpMunger.mungeOpus(video))
    }
}
