package com.elverel.musicplayervideo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elverel.musicplayervideo.MusicPlayerActivity;
import com.elverel.musicplayervideo.R;
import com.elverel.theme.abtractclass.fragment.DBFragment;
import com.elverel.theme.view.CircularProgressBar;

import unnamed.AppConstants;
import unnamed.BackgroundTask;
import unnamed.KeyValue;
import unnamed.ThreadPool;

public class FragmentPlayerQuote extends DBFragment implements AppConstants {

    public static final String TAG = FragmentPlayerQuote.class.getSimpleName();

    private MusicPlayerActivity activity;

    private TextView quoteText;

    private TextView headerView;

    private TextView authorView;

    private CircularProgressBar progressBar;

    private ScrollView scrollView;

    @Override
    public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_quote, container, false);
    }

    @Override
    public void setupViews() {
        activity = (MusicPlayerActivity) getActivity();
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        quoteText = (TextView) rootView.findViewById(R.id.tv_info_quote);
        headerView = (TextView) rootView.findViewById(R.id.tv_header);
        authorView = (TextView) rootView.findViewById(R.id.tv_author);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);
        quoteText.setTextColor(activity.textHeadlineColor);
        quoteText.setTypeface(activity.regularTypeface);
        headerView.setTextColor(activity.textHeadlineColor);
        headerView.setTypeface(activity.boldTypeface);
        headerView.setSelected(true);
        authorView.setTextColor(activity.textHeadlineColor);
        authorView.setTypeface(activity.italicTypeface);
    }

    @Override
    public void startLoadData() {
        super.startLoadData();

        // isDataLoaded is set before the load starts, so repeated startLoadData calls fetch the
        // quote only once. A null activity means setupViews has not run yet, so nothing is loaded.
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            loadQuote();
        }
    }

    public void showLoading(boolean show) {
        // Views are null until setupViews runs, so this is a no-op before then. The progress bar and
        // scroll view are swapped, so only one of them is visible at a time.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            scrollView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private BackgroundTask loadTask;

    public void loadQuote() {
        if (activity != null) {
            showLoading(true);
            // loadQuotes runs on the background executor. Its result is handed back through
            // runOnUiThread because views may only be touched on the UI thread.
            ThreadPool.getInstance().getExecutor().execute(new Runnable() {
                KeyValue quote;

                @Override
                public void run() {
                    quote = activity.dataManager.loadQuotes(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                            showQuote(quote);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        quote = null;
    }

    private KeyValue quote;

    public void showQuote(KeyValue quote) {
        // A null quote keeps whatever text is already shown. A null authorView means the layout is
        // not bound yet.
        if (quote != null && authorView != null) {
            this.quote = null;
            this.quote = quote;
            // The value is shown as the author and the key as the quote text.
            authorView.setText(quote.getValue());
            quoteText.setText(quote.getKey());
        }
    }
}
