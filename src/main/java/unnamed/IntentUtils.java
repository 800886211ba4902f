package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the URL in whatever app handles it. False when none does.
     */
    public static boolean openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Offers the e-mail apps a message to the address with the subject, and the body, or the app's
     * version when the body is null. False when no app can send it.
     */
    public static boolean sendEmail(Context context, String to, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "Version " + NetworkUtils.getVersionName(context));
            context.startActivity(Intent.createChooser(intent, subject));
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
