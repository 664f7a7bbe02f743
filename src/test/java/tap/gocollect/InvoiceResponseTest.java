/*
 * Feeds a raw invoice JSON, as UTF-8 bytes, to InvoiceResponse.getTrackingDict and checks the
 * BillActions array it builds from the track's activity list.
 */
package tap.gocollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tap.gocollect.AuthFlow.InvoiceResponse;

/** An invoice's track, as the invoices API sends it, read into the bills page's bill actions. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceResponseTest {

    @Test
    public void anInvoiceTrackBecomesBillActions() throws Exception {
        // Three activities in order; the third has no type field at all, so the test sees how an
        // entry without a type is carried.
        String invoice = "{\"id\":\"inv_1\",\"status\":\"PAID\",\"track\":{\"id\":\"trk_1\",\"activity\":["
                + "{\"id\":\"a1\",\"type\":\"CREATED\",\"created\":1700000000000},"
                + "{\"id\":\"a2\",\"type\":\"PAID\",\"created\":1700000600000},"
                + "{\"id\":\"a3\",\"created\":1700000900000}]}}";   // a type this app doesn't know
        // getTrackingDict takes bytes rather than a String, so the text is encoded explicitly as
        // UTF-8 first.
        JSONArray actions = InvoiceResponse.getTrackingDict(invoice.getBytes(StandardCharsets.UTF_8)).getJSONArray("BillActions");
        assertEquals(3, actions.length());
        assertEquals("CREATED", actions.getJSONObject(0).getString("Name"));
        assertEquals(1, actions.getJSONObject(0).getInt("Status"));
        // Each action keeps its activity's position: index 0 is CREATED, 1 is PAID and 2 is the
        // untyped one, and the expected Status codes follow that order.
        assertEquals(7, actions.getJSONObject(1).getInt("Status"));
        assertEquals(4, actions.getJSONObject(2).getInt("Status"));
        // The untyped entry still gets a Status, but no Name key is written for it.
        assertFalse(actions.getJSONObject(2).has("Name"));
    }
}
