/*
 * Groups the images of one media store bucket under the bucket's display name, along with the path
 * of a thumbnail for the album row.
 */
package unnamed;

import java.util.ArrayList;

public class ImageAlbum {
    private long bucketId;

    private String name;

    /**
     * Starts as an empty list, so counts work before setImages is called.
     */
    private ArrayList<MediaItem> images = new ArrayList<>();

    private String thumbnailPath;

    public ImageAlbum() {
    }

    public ImageAlbum(long bucketId, String name) {
        this.bucketId = bucketId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<MediaItem> getImages() {
        return images;
    }

    public void setImages(ArrayList<MediaItem> images) {
        this.images = images;
    }

    /**
     * After release, getImages returns null, so callers must not use the list again.
     */
    public void release() {
        if(images != null) {
            images.clear();
            images = null;
        }
    }

    public long getBucketId() {
        return bucketId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
