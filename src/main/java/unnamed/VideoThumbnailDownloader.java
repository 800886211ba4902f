package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class VideoThumbnailDownloader extends BaseImageDownloader {
    public static final String TAG = VideoThumbnailDownloader.class.getSimpleName();

    public VideoThumbnailDownloader(Context context) {
        super(context);
    }

    private InputStream createVideoThumbnailStream(String path) {
        try {
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
            if(bm != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bitmapdata);
                return byteArrayInputStream;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if(!StringUtils.isEmpty(imageUri) && imageUri.startsWith("video://")) {
            try {
                String pathvideo = imageUri.replace("video://", "");
                Logger.debug(TAG, "========>pathvideo=" + pathvideo);
                // A null result, returned when no frame can be made, is passed back directly
                // instead of falling back to the base downloader.
                return createVideoThumbnailStream(pathvideo);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }

    @Override
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        if(!StringUtils.isEmpty(imageUri)) {
            Uri uri = Uri.parse(imageUri);
            if(uri != null) {
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(context, uri);
                    byte art[] = mediaMetadataRetriever.getEmbeddedPicture();
                    // A missing or empty embedded picture falls through to the base content
                    // handling after the retriever is released.
                    if(art != null && art.length > 0) {
                        InputStream stream = new ByteArrayInputStream(art);
                        // Releasing before returning works because the stream reads from the byte
                        // array already copied out, not from the retriever.
                        mediaMetadataRetriever.release();
                        return stream;
                    }
                    mediaMetadataRetriever.release();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.getStreamFromContent(imageUri, extra);
    }
}
