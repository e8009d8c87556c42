package app.network;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Source of HttpURLConnection instances; implementations decide which settings are applied before
 * returning.
 */
public interface ConnectionOpener {

    /**
     * Constructs a new instance of HttpURLConnection for specified URL
     *
     * @param url the URL to connect to
     * @return new instance of HttpURLConnection
     * @throws IOException if openConnection on java.net.URL fails
     */
    HttpURLConnection openConnection2(Uri url) throws IOException;
}
