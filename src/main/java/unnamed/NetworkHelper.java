package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class NetworkHelper {

    private NetworkHelper() {
    }

    /**
     * The body of a plain download of url; the caller closes it.
     */
    public static InputStream openStream(String url) throws IOException {
        return new URL(url).openStream();
    }
}
