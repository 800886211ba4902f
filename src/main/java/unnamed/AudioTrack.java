/*
 * Holds one audio track's metadata on top of Collection's id and title, and Gson maps the
 * annotated fields to the JSON keys named in their annotations while skipping the transient ones.
 * The creation time is kept in two forms: createdDate as a Date and createdAt as a "yyyy/MM/dd
 * HH:mm:ss" string. The constructor derives the string from the date, and setCreatedAt derives the
 * date from the string, but setCreatedDate changes only the date. getContentUri builds a
 * MediaStore URI from the id inherited from Collection.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AudioTrack extends Collection{

	@SerializedName("artist")
	private String artist;
	
	@SerializedName("path")
	private String path;
	
	@SerializedName("duration")
	private long duration;
	
	/**
	 * Gson skips this field and fills createdAt by reflection without calling setCreatedAt, so on
	 * a deserialized track it stays null until setCreatedDate or setCreatedAt is called.
	 */
	private transient Date createdDate;
	
	@SerializedName("created_at")
	/**
	 * Used for serialization
	 */
	private String createdAt;
	
	@SerializedName("loading_fail")
	private boolean loadingFailed;
	
	/**
	 * Gson skips these four transient fields, so on a deserialized track they read as 0, false or
	 * null until their setters run.
	 */
	private transient long artistId;
	private transient long albumId;
	
	private transient boolean favorite;
	
	private transient String cachedName;
	
	public AudioTrack(long id, String name, Date createdDate, long duration, String artist, String path) {
		super(id, name);
		this.createdDate = createdDate;
		this.duration = duration;
		this.artist = artist;
		this.path = path;
		// With a null date, createdAt stays null instead of holding a formatted string.
		if(createdDate != null)
			this.createdAt = DateFormatter.format(createdDate, "yyyy/MM/dd HH:mm:ss");
	}
	
	/**
	 * Leaves every field at its default, so Gson can create an empty instance and then fill the
	 * serialized fields.
	 */
	public AudioTrack (){
		
	}

	public Date getCreatedDate() {
		return createdDate;
	}
	
	/**
	 * Changes only the Date, and createdAt keeps its old string, so the serialized value can
	 * differ from this date until setCreatedAt is called.
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public long getDuration() {
		return duration;
	}
	
	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}
	public String getPath() {
		return path;
	}
	
	/**
	 * Appends the inherited id to the external audio collection URI; for example, id 42 gives that
	 * base URI with /42 added. The path field plays no part in this.
	 */
	public Uri getContentUri() {
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, getId());
	}
	
	/**
	 * artistId and albumId are not carried over. createdAt is set last, so the date is
	 * re-parsed from it when it is not empty.
	 */
	public AudioTrack copy(){
		AudioTrack track = new AudioTrack(getId(), getTitle(), this.createdDate,this.duration, this.artist, this.path);
		track.setLoadingFailed(this.loadingFailed);
		track.setFavorite(this.isFavorite());
		track.setCreatedAt(this.createdAt);
		track.setCachedName(this.cachedName);
		return track;
	}
	
	public boolean isLoadingFailed() {
		return loadingFailed;
	}

	public void setLoadingFailed(boolean loadingFailed) {
		this.loadingFailed = loadingFailed;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}
	
	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public String getCachedName() {
		return cachedName;
	}

	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}

	public String getFilePath(Context context) {
		return path;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * Only a non-empty string updates createdDate. The string must follow the same pattern the
	 * constructor writes, so a value produced there parses back to the same second.
	 */
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
		if(!StringUtils.isEmpty(createdAt))
			this.createdDate = DateFormatter.parseDate(createdAt, "yyyy/MM/dd HH:mm:ss");
	}
}
