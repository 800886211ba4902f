package unnamed;

import android.net.Uri;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the text is an optionally signed run of digits, e.g. "-150" or "30".
     */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("[+-]?\\d+");
    }

    /**
     * The last path segment of a URI or path, still encoded:
     * "file:///sdcard/Music/My%20Song.mp3" gives "My%20Song.mp3". Null when there is none.
     */
    public static String getFileName(String uriOrPath) {
        if (isEmpty(uriOrPath)) {
            return null;
        }
        String path = uriOrPath;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return isEmpty(name) ? null : name;
    }

    /**
     * A file name as a title: decoded and without its extension, "My%20Song.mp3" gives "My Song".
     */
    public static String formatTitle(String fileName) {
        if (isEmpty(fileName)) {
            return fileName;
        }
        String title = Uri.decode(fileName);
        int dot = title.lastIndexOf('.');
        if (dot > 0) {
            title = title.substring(0, dot);
        }
        return title;
    }
}
