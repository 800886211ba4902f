/*
 * Pager adapter that supplies page titles from a list kept alongside TabPagerAdapter's fragment
 * list.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.elverel.theme.abtractclass.fragment.TabPagerAdapter;

import java.util.ArrayList;

public class TitledPagerAdapter extends TabPagerAdapter {

    private ArrayList<String> titles;

    public TitledPagerAdapter(FragmentManager fm,
                              ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the list entry only when the list is non-null and non-empty and the index is in
        // range. For example, position 3 with 3 titles falls back to the superclass title.
        if (titles != null && titles.size() > 0 && position < titles.size() && position >= 0)
            return titles.get(position);
        return super.getPageTitle(position);
    }

}
