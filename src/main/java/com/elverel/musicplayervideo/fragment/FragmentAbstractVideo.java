/*
 * Shows a list of video items in a ListView: the full library when type is 7, favorites when it is
 * 8, with type read from the "type" argument. Loading is lazy: startLoadData runs once views exist
 * and sets a loaded flag. loadVideos then fetches the list and has the data manager insert ad
 * items on a pool thread, and posts the result to showVideos on the UI thread. For type 7 a
 * floating menu holds sort buttons; each stores an arrange index, sorts on a pool thread and
 * reloads. Clicking a video hands a copy of the list to the data manager and opens
 * VideoPlayerActivity at that item's index. Favorite toggles update the item's flag and ask a
 * FragmentAllVideoData parent to refresh.
 */
package com.elverel.musicplayervideo.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elverel.musicplayervideo.MainActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.VideoPlayerActivity;
import com.elverel.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.Callback;
import unnamed.Logger;
import unnamed.MediaItem;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;
import unnamed.VideoAdapter;

public class FragmentAbstractVideo extends DBFragment implements AppConstants{
    public static final String TAG = FragmentAbstractVideo.class.getSimpleName();
    private MainActivity activity;
    private ListView listVideos;
    private TextView noResultView;
    private VideoAdapter adapter;
    private ArrayList<MediaItem> videos;
    /**
     * 7 loads all videos and shows the sort menu, 8 loads favorites and hides it. Any other value,
     * including the default 0, makes loadVideos pass null to showVideos, which shows the no-result
     * view.
     */
    private int type;
    private FloatingActionMenu menu;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_videos, container, false);
    }
    @Override
    public void setupViews() {
        activity = (MainActivity) getActivity();
        listVideos = (ListView) rootView.findViewById(R.id.list_videos);
        // Image loading is paused while the list scrolls and while it flings, so thumbnails load
        // only after scrolling stops.
        listVideos.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        menu = (FloatingActionMenu) rootView.findViewById(R.id.btn_menu);
        // Without a theme config the list keeps its default divider and the menu icon is not
        // tinted, but the menu button colors below are still applied.
        if (activity.themeConfig != null) {
            listVideos.setDivider(new ColorDrawable(activity.themeConfig.getDividerColor()));
            listVideos.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
            Drawable drawable = activity.getResources().getDrawable(R.drawable.ic_more_horiz_white_36dp);
            // SRC_ATOP recolors only the icon's opaque pixels, so the glyph takes the theme icon
            // color and keeps its shape.
            drawable.setColorFilter(activity.themeConfig.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            menu.getMenuIconView().setImageDrawable(drawable);
        }
        menu.setMenuButtonColorNormal(activity.accentColor);
        menu.setMenuButtonColorPressed(activity.accentColor);
        menu.setMenuButtonColorRipple(activity.getResources().getColor(R.color.db_ripple_material_dark));
        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularTypeface);
        noResultView.setTextColor(activity.textHeadlineColor);
        // setupSortButtons reads activity and menu, so it must run after both are assigned above.
        setupSortButtons();
        // A page chosen as the first selection loads here, once its views exist, instead of
        // waiting for a later startLoadData call.
        if (isSelectedOnStart()) {
            startLoadData();
        }
    }

    @Override
    public void startLoadData() {
        super.startLoadData();
        // The loaded flag is set before the load starts, so repeated startLoadData calls trigger only
        // one load. Before setupViews, activity is null and nothing happens.
        if (!isDataLoaded() && activity != null) {
            setDataLoaded(true);
            loadVideos();
        }
    }

    /**
     * The fetch and ad insertion run off the UI thread, and only the finished list crosses back to
     * showVideos. For types other than 7 or 8 the menu's visibility is left as it was.
     */
    private void loadVideos() {
        if (activity != null) {
            if (type == 7) {
                menu.setVisibility(View.VISIBLE);
            } else if (type == 8) {
                menu.setVisibility(View.GONE);
            }
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MediaItem> videos = null;
                    if (type == 7) {
                        videos = activity.dataManager.insertVideoAds(activity, activity.dataManager.getAllVideos(), true);
                    } else if (type == 8) {
                        videos = activity.dataManager.insertVideoAds(activity, activity.dataManager.getFavoriteVideos(), true);
                    }
                    // The worker's videos local is assigned after its declaration, so a final copy
                    // is needed for the inner Runnable to capture it.
                    final ArrayList<MediaItem> finalVideos = videos;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showVideos(finalVideos);
                        }
                    });
                }
            });

        }
    }

    /**
     * Only type 7 gets sort buttons, one mini button per entry of list_sort, in array order. Each
     * button's array position is the sort index passed to sortVideos.
     */
    private void setupSortButtons() {
        if (type == 7) {
            String[] list = activity.getResources().getStringArray(R.array.list_sort);
            for (int i = 0, len = list.length; i < len; i++) {
                FloatingActionButton button = new FloatingActionButton(activity);
                button.setColorNormal(activity.accentColor);
                button.setColorPressed(activity.getResources().getColor(R.color.db_ripple_material_dark));
                button.setButtonSize(FloatingActionButton.SIZE_MINI);

                button.setLabelText(list[i]);
                menu.addMenuButton(button);
                button.setColorNormal(activity.accentColor);
                button.setColorPressed(activity.accentColor);
                button.setColorRipple(activity.getResources().getColor(R.color.db_ripple_material_dark));
                if (activity.themeConfig != null) {
                    button.setLabelTextColor(activity.themeConfig.getIconColor());
                }
                // The loop index changes each pass, so a final copy fixes the index each listener
                // sends. For example, the third label gives sort index 2.
                final int position = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menu.isOpened()) menu.close(false);
                        // This sorts the data manager's full video list, not the displayed list,
                        // which also holds inserted ad items.
                        sortVideos(activity.dataManager.getAllVideos(), position);
                    }
                });
            }
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, and type stays 0 when there are no
            // arguments at all.
            type = bundle.getInt("type");
        }
    }

    /**
     * Only the all-videos page reloads here. Any exception is printed and swallowed, so a failed
     * refresh leaves the current list on screen.
     */
    public void refreshVideos() {
        try {
            if (type == 7) {
                if (activity != null) {
                    loadVideos();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter is detached first so the ListView stops reading the old list before it is
     * cleared. A null or empty list shows the no-result view and hides the list. For example, an
     * empty favorites list gives a hidden ListView and no new adapter.
     */
    public void showVideos(final ArrayList<MediaItem> newVideos) {
        listVideos.setAdapter(null);
        if (videos != null) {
            videos.clear();
            videos = null;
        }
        videos = newVideos;
        noResultView.setVisibility(newVideos != null && newVideos.size() > 0 ? View.GONE : View.VISIBLE);
        listVideos.setVisibility(newVideos == null || newVideos.size() <= 0 ? View.GONE : View.VISIBLE);
        if (newVideos != null && newVideos.size() > 0) {
            adapter = new VideoAdapter(activity, newVideos, activity.boldTypeface, activity.regularTypeface, activity.videoImageOptions);
            listVideos.setAdapter(adapter);
            adapter.setListener(new VideoAdapter.VideoActionListener() {
                @Override
                public void onVideoClick(final MediaItem video) {
                    activity.closeSearch();
                    if (menu.isOpened()) menu.close(false);
                    activity.sendServiceAction(".action.STOP");
                    // A shallow copy becomes the playlist, so updating it and handing it to the
                    // data manager does not change the list shown. newVideos is the list this
                    // adapter was built with; it is copied here, on the UI thread that clears it.
                    final ArrayList<MediaItem> items = (ArrayList<MediaItem>) newVideos.clone();
                    ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Ad items are removed from the copy only for non-premium users before
                            // it becomes the player's list.
                            if (!PreferenceStore.isPremium(activity)) {
                                activity.dataManager.removeVideoAds(items, null);
                            }
                            activity.dataManager.setVideos(items);
                            // The clicked item is found by id in the copied list. If it is not
                            // there, the index stays 0 and playback starts at the first item.
                            int finalIndex = 0;
                            for (int i = 0, l = items.size(); i < l; i++) {
                                if (items.get(i).getId() == video.getId()) {
                                    finalIndex = i;
                                    break;
                                }
                            }
                            Logger.debug(TAG, "=============>finalIndex="+finalIndex+"==>size="+(items != null ? items.size() : 0));
                            // finalIndex is reassigned in the loop, so a final copy is made for
                            // the UI-thread Runnable that builds the intent.
                            final int startIndex = finalIndex;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                                    intent.putExtra("index", startIndex);
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFavoriteClick(final MediaItem video) {
                    activity.closeSearch();
                    if (menu.isOpened()) menu.close(false);
                    // A checked item is a favorite, so the click removes it, otherwise adds it.
                    // The item's flag changes only in the completion callback, after the data
                    // manager finishes.
                    if (video.isChecked()) {
                        activity.dataManager.removeVideo(activity, video.getId(), new Callback() {
                            @Override
                            public void onComplete() {
                                updateVideo(video, false);
                            }
                        });
                    } else {
                        activity.dataManager.addVideo(activity, video, new Callback() {
                            @Override
                            public void onComplete() {
                                updateVideo(video, true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The flag is set both on the shown item and through the data manager. The parent refresh lets
     * sibling pages, such as the favorites list, pick up the change.
     */
    private void updateVideo(MediaItem video, boolean checked) {
        video.setChecked(checked);
        activity.dataManager.setVideoFlag(video, checked);
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof FragmentAllVideoData) {
            ((FragmentAllVideoData) parent).refreshList();
        }
    }

    /**
     * A null noResultView means setupViews has not run yet, so nothing is touched. Type 7 only
     * redraws, since favorite toggles change items in place. Other types reload, because adding or
     * removing a favorite changes which items belong in the list. With no adapter yet, only the
     * favorites page loads, for example when the first favorite is added to an empty list.
     */
    @Override
    public void refreshList() {
        if (noResultView != null) {
            if (adapter != null) {
                if (type == 7) {
                    adapter.notifyDataSetChanged();
                } else {
                    loadVideos();
                }
            } else {
                if (type == 8) {
                    loadVideos();
                }
            }
            // This reads the current videos field. After an asynchronous reload, showVideos sets
            // the view again from the new list.
            noResultView.setVisibility(videos == null || videos.size() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The chosen index is saved as the arrange preference before sorting starts. A loading
     * indicator covers the sort, which runs on a pool thread, and the list reloads only when the
     * data manager reports success.
     */
    public void sortVideos(final ArrayList<MediaItem> list, final int index) {
        PreferenceStore.setArrange(activity, index);
        activity.showLoading();
        ThreadPool.getInstance().getExecutor().execute(new Runnable() {
            // The worker stores the result in this field so the UI-thread Runnable it posts can
            // read it.
            public boolean success;

            @Override
            public void run() {
                success = activity.dataManager.sortVideos(activity, list, index);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                        if (success) {
                            loadVideos();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is cleared and released on destroy so the fragment does not keep the loaded
        // items.
        if (videos != null) {
            videos.clear();
            videos = null;
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (activity != null) {
            // Ad items are removed from the displayed list itself, and the adapter redraws once
            // the data manager calls back.
            activity.dataManager.removeVideoAds(videos, new Callback() {
                @Override
                public void onComplete() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
