package com.elverel.musicplayervideo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.musicplayervideo.playerservice.MusicService;

import unnamed.AudioTrack;
import unnamed.PlaybackManager;

/**
 * Home-screen widget: the current song's title and artwork, a play/pause button that shows the
 * play state, and previous/next buttons. The buttons send the service's start actions; a tap on
 * the artwork opens the player.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawn without the service: the queued song if there is one, and the default cover.
        update(context, appWidgetManager, appWidgetIds, PlaybackManager.getInstance().isPlaying(), true, R.drawable.ic_rec_music_default);
    }

    /**
     * @param showTitle true also shows the current song's title (a new song or a newly loaded
     *                  library); false refreshes only the play state and the artwork
     */
    public static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isPlaying, boolean showTitle, Bitmap art) {
        RemoteViews views = buildViews(context, isPlaying, showTitle);
        views.setImageViewBitmap(R.id.widget_art, art);
        apply(appWidgetManager, appWidgetIds, views, showTitle);
    }

    public static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean isPlaying, boolean showTitle, int artResId) {
        RemoteViews views = buildViews(context, isPlaying, showTitle);
        views.setImageViewResource(R.id.widget_art, artResId);
        apply(appWidgetManager, appWidgetIds, views, showTitle);
    }

    private static RemoteViews buildViews(Context context, boolean isPlaying, boolean showTitle) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        if (showTitle) {
            AudioTrack song = PlaybackManager.getInstance().getCurrentSong();
            views.setTextViewText(R.id.widget_title, song != null ? song.getTitle() : context.getString(R.string.app_name));
        }
        views.setImageViewResource(R.id.widget_play, isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);

        views.setOnClickPendingIntent(R.id.widget_play, serviceIntent(context, ".action.TOGGLE_PLAYBACK"));
        views.setOnClickPendingIntent(R.id.widget_next, serviceIntent(context, ".action.NEXT"));
        views.setOnClickPendingIntent(R.id.widget_prev, serviceIntent(context, ".action.PREVIOUS"));

        Intent openPlayerIntent = new Intent(context, MusicPlayerActivity.class);
        openPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_art, PendingIntent.getActivity(context, 0, openPlayerIntent, 0));
        return views;
    }

    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(context.getPackageName() + action);
        // One request code for all buttons: their actions keep the PendingIntents apart.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static void apply(AppWidgetManager appWidgetManager, int[] appWidgetIds, RemoteViews views, boolean full) {
        if (full) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            // Keeps the title shown before.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
        }
    }
}
