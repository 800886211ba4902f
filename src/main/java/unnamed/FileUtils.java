package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Directory and name are passed apart: an absolute dir and a bare file name.
 */
public final class FileUtils {

    private static final String UTF_8 = "UTF-8";

    private FileUtils() {
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The whole file as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString(UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Creates or overwrites the file with the UTF-8 text.
     */
    public static boolean writeFile(String dir, String name, String content) {
        OutputStream out = null;
        try {
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            out = new FileOutputStream(new File(folder, name));
            out.write((content != null ? content : "").getBytes(UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Moves srcDir/name to dstDir/name, by rename or else by copy and delete. False when the
     * source is missing or the move failed.
     */
    public static boolean moveFile(String srcDir, String dstDir, String name) {
        try {
            File source = new File(srcDir, name);
            if (!source.isFile()) {
                return false;
            }
            File folder = new File(dstDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File dest = new File(folder, name);
            if (source.renameTo(dest)) {
                return true;
            }
            InputStream in = new FileInputStream(source);
            OutputStream out = null;
            try {
                out = new FileOutputStream(dest);
                copy(in, out);
            } finally {
                close(in);
                close(out);
            }
            return source.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies assets/assetName to destDir/destName unless that file is already there. True when
     * the file is there afterwards.
     */
    public static boolean copyAsset(Context context, String assetName, String destName, String destDir) {
        File folder = new File(destDir);
        File dest = new File(folder, destName);
        if (dest.isFile()) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            close(out);
            out = null;
            dest.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * An app-private directory of that name, created when missing. Null on failure.
     */
    public static File getOrCreateDir(Context context, String name) {
        try {
            File dir = new File(context.getFilesDir(), name);
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
