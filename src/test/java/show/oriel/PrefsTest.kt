package show.oriel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrefsTest {
    @Test
    fun hostsAreNormalizedAndNeedTwoValidLabels() {
        assertEquals("relay.example.com", Prefs.normalizeHost("  Relay.Example.COM. "))
        assertTrue(Prefs.isValidHost("relay.example.com"))
        assertTrue(Prefs.isValidHost("127.0.0.1"))
        for (bad in listOf("localhost", "-relay.example", "relay-.example", "relay..example", "re lay.example",
            "a".repeat(64) + ".example", "Relay.example")) {
            assertFalse(bad, Prefs.isValidHost(bad))
        }
    }

    @Test
    fun codesAreExactlySixDigits() {
        assertTrue(Prefs.isValidCode("012345"))
        for (bad in listOf("12345", "1234567", "12a456", " 123456")) assertFalse(bad, Prefs.isValidCode(bad))
    }

    @Test
    fun qrGivesItsCodeOnlyForTheConfiguredHost() {
        assertEquals("012345", Prefs.codeFromQr("https://relay.example/p/012345", "relay.example"))
        assertEquals("012345", Prefs.codeFromQr(" HTTPS://Relay.Example.:443/p/012345", "relay.example"))
        for (bad in listOf("http://relay.example/p/012345", "https://relay.example.evil.com/p/012345",
            "https://evil.com@relay.example/p/012345", "https://relay.example:8443/p/012345",
            "https://relay.example/p/012345?x=1", "https://relay.example/p/012345#x",
            "https://relay.example/p/012345/", "https://relay.example/p/12345", "https://relay.example/q/012345",
            "not a uri")) {
            assertNull(bad, Prefs.codeFromQr(bad, "relay.example"))
        }
    }
}
