/*
 * Reads photo and video listings from the platform media store on external storage and turns each
 * cursor row into album or media objects. Each public query runs one content resolver query, reads
 * columns by index and closes the cursor in finally. It returns null rather than an empty list
 * when the cursor is null or has no rows, or when any exception is thrown. The image album and
 * image listings make one extra thumbnail query per row through getThumbnailPath, so their cost
 * grows with the row count. Albums are returned with their media lists left empty.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;

public class MediaStoreQuery {
    public static final String TAG = MediaStoreQuery.class.getSimpleName();

    /**
     * Lists one album per bucket, carrying only the bucket id, its name and a thumbnail path.
     */
    public static ArrayList<ImageAlbum> getImageAlbums(Activity context) {
        Cursor cur = null;
        try {
            String[] projections = new String[]{
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media._ID
            };

            // The resolver places the selection inside parentheses in the WHERE clause, so this
            // text yields WHERE (1) GROUP BY 1,(2). The result is one row per pair of bucket id
            // and bucket name, the first two projected columns.
            String selection = "1) GROUP BY 1,(2";
            // Groups are ordered by their newest DATE_TAKEN, so the album with the most recent
            // photo comes first.
            String orderBy = "MAX(datetaken) DESC";
            cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections, selection, null, orderBy);
            if(cur != null && cur.getCount() > 0) {
                ArrayList<ImageAlbum> listImageAlbum = new ArrayList<>();

                int colbucketIdIdx = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int colbucketdisplayIdx = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                // _ID names the same column for images and videos. In a grouped row it holds the
                // id of one image from that bucket, which is used only to look up the album
                // thumbnail.
                int colimageIdIdx = cur.getColumnIndex(MediaStore.Video.Media._ID);

                while(cur.moveToNext()) {
                    long bucketId = cur.getLong(colbucketIdIdx);
                    String bucketName = cur.getString(colbucketdisplayIdx);
                    long imageid = cur.getLong(colimageIdIdx);
                    // May be null when no mini thumbnail exists; the adapter then shows its
                    // default image.
                    String thumbnailPath = getThumbnailPath(context, imageid);
                    ImageAlbum imageAlbum = new ImageAlbum(bucketId, bucketName);
                    imageAlbum.setThumbnailPath(thumbnailPath);
                    listImageAlbum.add(imageAlbum);
                }

                return listImageAlbum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Lists every image of one bucket, newest by DATE_TAKEN first. bucketId is a numeric literal
     * joined into the selection, so no selection arguments are passed.
     */
    public static ArrayList<MediaItem> getImagesInAlbum(Activity context, long bucketId) {
        Cursor cur = null;
        try {
            String[] projections = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN,
            };

            String selection = MediaStore.Images.Media.BUCKET_ID + "=" + bucketId;
            String orderby = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections, selection, null, orderby);
            if(cur != null && cur.getCount() > 0) {
                ArrayList<MediaItem> listImage = new ArrayList<>();
                int colImageIdIdx = cur.getColumnIndex(MediaStore.Images.Media._ID);
                int colImageDataIdx = cur.getColumnIndex(MediaStore.Images.Media.DATA);

                while(cur.moveToNext()) {
                    long id = cur.getLong(colImageIdIdx);
                    String path = cur.getString(colImageDataIdx);

                    String thumbnailPath = getThumbnailPath(context, id);

                    MediaItem image = new MediaItem(id, path);
                    // The mini thumbnail path goes into localPath, leaving path as the full image
                    // file.
                    image.setLocalPath(thumbnailPath);

                    listImage.add(image);
                }

                return listImage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Returns the file path from the first MINI_KIND thumbnail row for the image, or null when no
     * row exists or the query fails.
     */
    private static String getThumbnailPath(Activity context, long imageId) {
        Cursor cur = null;
        try {
            cur = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                    context.getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                int colDataIdx = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                return cur.getString(colDataIdx);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Builds VideoAlbum objects with empty video lists; unlike the image albums, no thumbnail
     * lookup is made here.
     */
    public static ArrayList<VideoAlbum> getVideoAlbums(Activity context) {
        Cursor cur = null;
        try {
            String[] projections = new String[]{
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media._ID
            };

            // Uses the same grouping as getImageAlbums: one row per bucket id and name, with the
            // newest video first.
            String selection = "1) GROUP BY 1,(2";
            String orderBy = "MAX(datetaken) DESC";
            cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projections, selection, null, orderBy);
            if(cur != null && cur.getCount() > 0) {
                ArrayList<VideoAlbum> listVideoAlbum = new ArrayList<>();

                int colbucketIdIdx = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int colbucketdisplayIdx = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

                while(cur.moveToNext()) {
                    long bucketId = cur.getLong(colbucketIdIdx);
                    String bucketName = cur.getString(colbucketdisplayIdx);
                    // Buckets with an empty display name are skipped, so the result may hold fewer
                    // albums than the cursor has rows.
                    if(!StringUtils.isEmpty(bucketName)) {
                        listVideoAlbum.add(new VideoAlbum(bucketId, bucketName));
                    }
                }

                Logger.debug(TAG, "==============>listVideoAlbum=" + listVideoAlbum.size());

                return listVideoAlbum;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Lists every video with no filter or sort order; rows without a path or without any usable
     * name are skipped.
     */
    public static ArrayList<MediaItem> getVideos(Activity context) {
        Cursor cur = null;
        try {
            String[] projections = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_MODIFIED
            };

            String selection = null;
            String orderBy = null;
            cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projections, selection, null, orderBy);
            if(cur != null && cur.getCount() > 0) {
                ArrayList<MediaItem> listVideo = new ArrayList<>();

                int colVideoIdIdx = cur.getColumnIndex(MediaStore.Video.Media._ID);
                int colbucketIdIdx = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int colVideoNameIdx = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int colVideoTitleIdx = cur.getColumnIndex(MediaStore.Video.Media.TITLE);
                int colVideoDurationIdx = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                int colVideoPathIdx = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                int colVideoDateModifiedIdx = cur.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

                while(cur.moveToNext()) {
                    long videoId = cur.getLong(colVideoIdIdx);
                    long bucketId = cur.getLong(colbucketIdIdx);
                    String name = cur.getString(colVideoNameIdx);
                    String title = cur.getString(colVideoTitleIdx);
                    long duration = cur.getLong(colVideoDurationIdx);
                    String path = cur.getString(colVideoPathIdx);
                    long dateModified = cur.getLong(colVideoDateModifiedIdx);
                    // DATE_MODIFIED is in seconds while Date takes milliseconds, so a value of 90
                    // becomes 90000.
                    Date mDate = new Date(dateModified * 1000);
                    if(!StringUtils.isEmpty(path)) {
                        // The display name is preferred, and the title is used only when the
                        // display name is empty; a row with both empty is dropped.
                        String mTitle = StringUtils.isEmpty(name) ? title : name;
                        if(!StringUtils.isEmpty(mTitle)) {
                            listVideo.add(new MediaItem(videoId, mTitle, bucketId, path, duration, mDate));
                        }
                    }
                }

                Logger.debug(TAG, "==============>mListImageObjects=" + listVideo.size());

                return listVideo;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }
}
