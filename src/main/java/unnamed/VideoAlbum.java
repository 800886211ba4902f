/*
 * Collects the videos of one media store bucket and builds a count label for display. The only
 * constructor creates the video list, which then grows through addVideo; null videos are ignored.
 */
package unnamed;

import android.content.Context;

import com.elverel.musicplayervideo.R;

import java.util.ArrayList;

public class VideoAlbum {
    private long bucketId;

    private String name;

    private ArrayList<MediaItem> videos;

    private String countLabel;

    public VideoAlbum(long bucketId, String name) {
        this.videos = new ArrayList<>();
        this.bucketId = bucketId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<MediaItem> getVideos() {
        return videos;
    }

    public void addVideo(MediaItem video) {
        if(videos != null && video != null)
            videos.add(video);
    }

    public long getBucketId() {
        return bucketId;
    }

    /**
     * The label is cached on the first call and never rebuilt, so calling this before the videos
     * are added fixes a stale count. Zero or one video takes the singular format, while 5 uses the
     * plural format filled with "5".
     */
    public String getCountLabel(Context context) {
        if(StringUtils.isEmpty(countLabel)) {
            int count = (videos != null) ? videos.size() : 0;
            if (count <= 1) {
                countLabel = String.format(context.getString(R.string.format_number_video), String.valueOf(count));
            } else {
                countLabel = String.format(context.getString(R.string.format_number_videos), String.valueOf(count));
            }
        }
        return countLabel;
    }
}
