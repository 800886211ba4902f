/*
 * Holds the id and title shared by the playlist classes. Gson reads the title from either a
 * "title" or a "name" key and writes it as "title". The checked flag and the AdRequest are
 * transient, so Gson neither writes nor reads them.
 */
package unnamed;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.annotations.SerializedName;

public class Collection {

    @SerializedName(value = "title", alternate = "name")
    private String title;

    @SerializedName(value = "id")
    private long id;

    private transient boolean checked;

    private transient AdRequest adRequest;

    public Collection(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Collection() {

    }

    public long getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdRequest(AdRequest adRequest) {
        this.adRequest = adRequest;
    }
}
