/*
 * Shows one help image, picked from helpImageIds by an index passed in the arguments under
 * "key_resouce". The arguments are read only on the first onStart of an instance, while loadImage
 * runs on every start. loadImage finds the image view again and sets the image from the stored
 * index.
 */
package com.elverel.musicplayervideo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elverel.musicplayervideo.HelpActivity;
import com.elverel.musicplayervideo.R;

import unnamed.AppConstants;

public class FragmentHelpItem extends Fragment implements AppConstants {
    public static final String TAG = FragmentHelpItem.class.getSimpleName();
    public HelpActivity activity;
    /**
     * -1 means no image is chosen.
     */
    private int imageIndex = -1;
    private View rootView;
    private ImageView imageView;
    /**
     * Keeps later onStart calls from reading the arguments again.
     */
    private boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_text, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!loaded) {
            loaded = true;
            Bundle args = getArguments();
            if (args != null) {
                // getInt returns 0 when the key is absent but the bundle exists. imageIndex stays
                // -1 only without arguments.
                imageIndex = args.getInt("key_resouce");
            }
        }
        loadImage();
    }

    public void loadImage() {
        // The host must be a HelpActivity, otherwise this cast throws.
        activity = (HelpActivity) getActivity();
        imageView = (ImageView) rootView.findViewById(R.id.img_help);
        // imageIndex indexes helpImageIds and must be below its length. -1 leaves the image unset.
        if (imageIndex >= 0) {
            imageView.setImageResource(helpImageIds[imageIndex]);
        }
    }
}
