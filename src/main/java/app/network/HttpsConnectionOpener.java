/*
 * Opens HTTP connections only for https URIs, rejecting null or other schemes up front, and gives
 * each new connection a 15-second connect timeout, a 10-second read timeout and no redirect
 * following; one shared instance is exposed because the class holds no state.
 */
package app.network;

import androidx.core.util.Preconditions;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Creates https connections for specified URLs, with connect and read timeouts set and
 * without following redirects
 */
public final class HttpsConnectionOpener implements ConnectionOpener {

    private static final int connectTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int readTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(10);

    public static final HttpsConnectionOpener instance = new HttpsConnectionOpener();

    private HttpsConnectionOpener() {

    }

    @Override
    public HttpURLConnection openConnection2(Uri url) throws IOException {
        Preconditions.checkNotNull(url, "url must not be null");
        Preconditions.checkArgument("https".equals(url.getScheme()), "only https connections are permitted");

        HttpURLConnection connection = (HttpURLConnection) (new URL(url.toString())).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // A 3xx response comes back to the caller unfollowed.
        connection.setInstanceFollowRedirects(false);

        return connection;
    }
}
