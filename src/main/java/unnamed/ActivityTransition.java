package unnamed;

import android.app.Activity;
import android.content.Intent;

public final class ActivityTransition {

    private ActivityTransition() {
    }

    /**
     * Starts the intent with the enter/exit animation pair, and finishes the current activity
     * when finishCurrent is true.
     */
    public static void startWithTransition(Activity activity, int enterAnim, int exitAnim,
            boolean finishCurrent, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(enterAnim, exitAnim);
        if (finishCurrent) {
            activity.finish();
        }
    }
}
