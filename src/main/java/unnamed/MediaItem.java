/*
 * Describes one image or video found on the device. Gson writes only the id, title, path, duration
 * and created_at fields. The bucket, local path, Date, selection, pin and ad state are transient
 * and stay in memory. The full constructor derives createdAt from the Date, and copy rebuilds an
 * item through that same constructor.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;
import com.elverel.musicplayervideo.R;

import java.util.Date;

public class MediaItem {

    @SerializedName("id")
    private long id;

    @SerializedName("title")
    private String title;

    private transient long bucketId;

    @SerializedName("path")
    private String path;

    private transient String localPath;

    @SerializedName("duration")
    private long duration;

    private transient Date date;

    private transient boolean selected;

    private transient boolean checked;

    @SerializedName("created_at")
    private String createdAt;

    private transient AdRequest adRequest;

    private transient boolean pinned;

    public MediaItem() {

    }

    public MediaItem(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public MediaItem(long id, String title, long bucketId, String path, long duration, Date date) {
        this.id = id;
        this.title = title;
        this.bucketId = bucketId;
        this.path = path;
        this.duration = duration;
        this.date = date;

        // A null date leaves createdAt null; otherwise createdAt is the date as text in the
        // pattern below, with a 24-hour clock.
        if(this.date != null) {
            createdAt = DateFormatter.format(this.date, "yyyy/MM/dd HH:mm:ss");
        }
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getBucketId() {
        return bucketId;
    }

    public long getDuration() {
        return duration;
    }

    public Date getDate() {
        return date;
    }
    /**
     * Changes only date; createdAt keeps the value derived at construction.
     */
    public void setDate(Date date) {
        this.date = date;
    }
    /**
     * Falls back to the localized untitled string when the title is empty.
     */
    public String getDisplayTitle(Context context) {
        return StringUtils.isEmpty(title) ? context.getString(R.string.title_untitle) : title;
    }

    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The copy carries checked but not selected, pinned, localPath or the AdRequest. It also
     * recomputes createdAt from date, so an item whose createdAt came only from JSON is copied
     * with createdAt null.
     */
    public MediaItem copy() {
        MediaItem videoObject = new MediaItem(id, title, bucketId, path, duration, date);
        videoObject.setChecked(checked);
        return videoObject;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdRequest(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

}
