/*
 * Keeps the child fragments and tab titles of a tabbed screen, and passes pause and resume
 * requests down to each child that is itself a DBFragment, so nested screens follow their parent.
 * Subclasses fill the two public lists. onDestroy empties the lists and sets them to null, which
 * is why the forwarding methods check for null first.
 */
package com.elverel.theme.abtractclass.fragment;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public abstract class DBTabFragment extends DBFragment {
    public static final String TAG = DBTabFragment.class.getSimpleName();

    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public ArrayList<String> titles = new ArrayList<String>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        if (titles != null) {
            titles.clear();
            titles = null;
        }
    }

    @Override
    public void pauseChildren() {
        try {
            if (null != fragments && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof DBFragment) {
                        ((DBFragment) fragment).pauseChildren();
                    }
                }
            }
        } catch (Exception e) {
            // The catch wraps the whole loop, so an exception from one child leaves the children
            // after it unpaused.
            e.printStackTrace();
        }
    }

    @Override
    public void resumeChildren() {
        try {
            if (null != fragments && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof DBFragment) {
                        ((DBFragment) fragment).resumeChildren();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
