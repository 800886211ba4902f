/*
 * Callbacks for an AudioTrack row: favorite toggle, click with its view, and selection.
 */
package unnamed;

import android.view.View;

public interface ItemActionListener {
	void onItemToggled(AudioTrack item, boolean favorite);

	void onItemClick(View view, AudioTrack item);

	void onItemSelected(AudioTrack item);
}
