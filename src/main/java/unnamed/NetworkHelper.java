package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * An HTTP(S) GET that follows redirects, also between http and https. The body stream on
     * HTTP 200, else null; the caller closes it.
     */
    public static InputStream openStream(String url) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; redirects <= 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return connection.getInputStream();
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (code < 300 || code > 399 || location == null) {
                break;
            }
            target = new URL(target, location);
        }
        return null;
    }
}
