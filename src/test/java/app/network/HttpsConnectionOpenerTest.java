/*
 * Checks under Robolectric that openConnection2 turns an https Uri into an HttpURLConnection for
 * the same URL, query kept, with 15 s connect and 10 s read timeouts and no redirect following,
 * and that it refuses null and non-https Uris.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import java.net.HttpURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpsConnectionOpenerTest {

    @Test
    public void httpsConnectionHasTimeoutsAndKeepsRedirects() throws Exception {
        HttpURLConnection connection = HttpsConnectionOpener.instance.openConnection2(Uri.parse("https://example.org/a?b=1"));
        assertEquals("https://example.org/a?b=1", connection.getURL().toString());
        assertEquals(15000, connection.getConnectTimeout());
        assertEquals(10000, connection.getReadTimeout());
        assertFalse(connection.getInstanceFollowRedirects());
    }

    @Test
    public void nullUriAndOtherSchemesAreRefused() {
        assertThrows(NullPointerException.class, () -> HttpsConnectionOpener.instance.openConnection2(null));
        // The Uri string is also the assertion message, so a failure names the one that was
        // accepted.
        for (String uri : new String[]{"http://example.org/", "ftp://example.org/", "example.org/path"})
            assertThrows(uri, IllegalArgumentException.class, () -> HttpsConnectionOpener.instance.openConnection2(Uri.parse(uri)));
    }
}
