package unnamed;

import android.os.AsyncTask;

/**
 * Background work that a screen cancels when it goes away.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
