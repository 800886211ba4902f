/*
 * Shows one track list, chosen by the "type" argument, in a ListView with a loading spinner and a
 * no-result label. setupViews binds the views and loads at once if the page is selected on start;
 * otherwise the first startLoadData call loads. Loading runs on the shared thread pool. The list
 * is fetched from the activity's data manager if it is not cached yet, then passed through
 * insertAds. The result goes back on the UI thread to setTracks, which builds a SongAdapter whose
 * item callbacks return to this fragment.
 */
package com.elverel.musicplayervideo.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.AudioTrack;
import unnamed.Callback;
import unnamed.ItemActionListener;
import unnamed.ItemListAdapter;
import unnamed.PlaybackManager;
import unnamed.SongAdapter;
import unnamed.ThreadPool;

public class FragmentMusicTracks extends DBFragment implements AppConstants, ItemActionListener {

  public static final String TAG = FragmentMusicTracks.class.getSimpleName();
  protected MainActivity activity;
  private ListView listTracks;

  protected ArrayList<AudioTrack> tracks;

  /**
   * Set in readArguments from the "type" key. It is -1 when the key is missing, and stays 0 when
   * there is no arguments bundle.
   */
  private int type;

  /**
   * Set only when a load yields at least one track. refreshAdapter and refreshData skip the notify
   * while it is null.
   */
  private ItemListAdapter adapter;
  protected TextView tvNoResult;
  private CircularProgressBar progressBar;

  @Override
  public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_tracks, container, false);
  }

  @Override
  public void setupViews() {
    activity = (MainActivity) getActivity();
    listTracks = (ListView) rootView.findViewById(R.id.list_tracks);

    // Image loading pauses while the list scrolls and while it flings, and resumes when it stops.
    listTracks.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    if (activity.themeConfig != null) {
      listTracks.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
    }
    listTracks.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));

    tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
    tvNoResult.setTypeface(activity.regularTypeface);
    tvNoResult.setTextColor(activity.textHeadlineColor);

    progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
    progressBar.setColor(activity.textHeadlineColor);


    // Otherwise the load waits for startLoadData, which needs activity to be set here first.
    if (isSelectedOnStart()) {
      loadTracks();
    }
  }


  @Override
  public void startLoadData() {
    super.startLoadData();
    // activity stays null until setupViews runs. The loaded flag limits this to one load until the
    // flag is reset.
    if (activity != null && !isDataLoaded()) {
      setDataLoaded(true);
      loadTracks();
    }
  }

  public void loadTracks() {

    progressBar.setVisibility(View.VISIBLE);
    ThreadPool.getInstance().getExecutor().execute(new Runnable() {

      // Carries the result from the worker thread to the UI-thread runnable below.
      private ArrayList<AudioTrack> loaded;

      @Override
      public void run() {
        // The data manager's list is fetched only when no cached list exists; later loads reuse
        // it.
        if (getList() == null) {
          loadList();
        }
        // setTracks gets the list returned by insertAds, while onItemSelected reads the cached
        // list from getList.
        loaded = (ArrayList<AudioTrack>) activity.dataManager.insertAds(activity,
                getList(), 1, true);


        // Views may be changed only on the UI thread, so hiding the spinner and building the
        // adapter are posted there.
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            progressBar.setVisibility(View.GONE);
            setTracks(loaded);
          }
        });

      }
    });
  }

  /** The cached list shown here, null until it is loaded. */
  protected ArrayList<AudioTrack> getList() {
    return activity.dataManager.getTrackList(type);
  }

  protected void loadList() {
    activity.dataManager.loadTrackList(activity, type);
  }

  private void setTracks(ArrayList<AudioTrack> result) {
    // The old adapter is detached before the old list is cleared, so the ListView does not draw
    // from a list being emptied.
    listTracks.setAdapter(null);
    if (tracks != null) {
      tracks.clear();
      tracks = null;
    }
    tracks = result;

    // A null or empty result shows the no-result label and hides the list; one or more tracks does
    // the opposite.
    tvNoResult.setVisibility(result != null && result.size() > 0 ? View.GONE : View.VISIBLE);
    listTracks.setVisibility(result != null && result.size() > 0 ? View.VISIBLE
            : View.GONE);

    if (result != null && result.size() > 0) {


      SongAdapter adapterSong = new SongAdapter(
              activity,
              result,
              activity.boldTypeface,
              activity.regularTypeface,
              activity.musicImageOptions
      );

      listTracks.setAdapter(adapterSong);
      adapterSong.setListener(this);

      adapter = adapterSong;
    }
  }


  /**
   * Reloads through loadTracks; before setupViews has set activity the call does nothing.
   */
  @Override
  public synchronized void notifyData() {
    if (activity != null) {

      loadTracks();
    }

  }

  public void refreshAdapter() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void refreshData() {
    super.refreshData();
    if (activity != null) {
      // Ad items are taken out of the shown list, and the adapter is notified once the data
      // manager calls back.
      activity.dataManager.removeAdItems(tracks, new Callback() {

        @Override
        public void onComplete() {

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      });
    }
  }

  @Override
  public void readArguments() {

    super.readArguments();
    Bundle arguments = getArguments();
    if (arguments != null) {
      type = arguments.getInt("type", -1);
    }
  }

  @Override
  public void onItemSelected(AudioTrack track) {

    ArrayList<AudioTrack> result = getList();
    if (result != null && result.size() > 0) {
      // Playback gets a shallow copy of the cached list, so later changes to that list do not
      // reorder the queue. A null or empty list leaves playback unchanged.
      PlaybackManager.getInstance().setSongs((ArrayList<AudioTrack>) result.clone());
      activity.onSongPlayed(track, true);
    }
  }

  @Override
  public void onItemToggled(AudioTrack track, boolean isFavorite) {
    // A FragmentHistory parent is told the action and the track id before the broadcast below.
    Fragment fragment = getParentFragment();
    if (fragment != null
            && fragment instanceof FragmentHistory
            && track != null) {
      ((FragmentHistory) fragment).notifyTrackChanged(isFavorite ? ".action.ACTION_ADD_FAVORITE" : ".action.ACTION_REMOVE_FAVORITE",
              String.valueOf(track.getId()));
    }

    if (activity != null) {
      if (isFavorite) {
        activity.sendBroadcastAction(".action.ACTION_ADD_FAVORITE");
      } else {
        activity.sendBroadcastAction(".action.ACTION_REMOVE_FAVORITE", String.valueOf(track.getId()));
      }
    }
  }

  @Override
  public void onItemClick(View view, AudioTrack track) {

    // The options menu gets the shown list, the one returned by insertAds.
    activity.showSongOptions(view, this, track, tracks);
  }

  @Override
  public void reloadData() {
    super.reloadData();
    if (activity != null) {

      loadTracks();
    }
  }
}
