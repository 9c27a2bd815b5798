package show.oriel

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun serverAddressIsCheckedSavedAndShownOnTheNextStart() {
        val activity = launchApp().get()
        val server = activity.findViewById<EditText>(R.id.serverInput)
        val error = activity.findViewById<TextView>(R.id.serverError)
        val lead = activity.findViewById<TextView>(R.id.lead)
        assertEquals("relay.example", server.text.toString())

        server.setText(" Cars.Example.ORG. ")
        assertEquals(View.GONE, error.visibility)
        assertTrue(lead.text.contains("cars.example.org"))

        server.setText("cars")
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(lead.text.contains("cars.example.org"))

        val next = launchApp().get()
        assertEquals("cars.example.org", next.findViewById<EditText>(R.id.serverInput).text.toString())
    }
}
