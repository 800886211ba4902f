package unnamed;

import android.net.Uri;

/**
 * Result of CropImageView.cropAndSave, reported on the UI thread; onSuccess gets the save Uri.
 */
public interface CropSaveListener {
    void onSuccess(Uri uri);

    void onError();
}
