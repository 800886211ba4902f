package unnamed;

/**
 * Result of CropImageView.loadImage, reported on the UI thread.
 */
public interface CropLoadListener {
    void onSuccess();

    void onError();
}
