/*
 * Static queries about the device and the app's package: whether the active network is connected,
 * whether external storage is mounted, the app's version name and a digest of its signing
 * certificate. The three that call into the system catch errors and return false, "" or null
 * instead (the network check catches only SecurityException). The storage check catches nothing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;

import java.security.MessageDigest;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A missing network-state permission raises SecurityException, which is reported as no
        // network.
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                // With no active network, the info is null, which gives false.
                return info != null && info.isConnected();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app's version name, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null version name falls through to "".
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The key hash of the app's signing certificate: Base64 of its SHA digest. Null on failure.
     */
    public static String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            String hash = null;
            // With several signatures, each digest replaces the one before, so the last signer's
            // hash is returned; a null array returns null.
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // The "SHA" name resolves to SHA-1, and NO_WRAP leaves out the line break. A
                    // 20-byte digest gives 28 Base64 characters.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
