/*
 * Base list adapter that serves items from a list it shares with its caller and leaves row
 * building to subclasses. getView calls createAlternateView or createDefaultView depending on the
 * useAlternateLayout flag. getCount and getItem accept a null list and out-of-range positions,
 * returning 0 and null instead of failing. Item ids are the positions themselves.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ItemListAdapter extends BaseAdapter {
    public static final String TAG = ItemListAdapter.class.getSimpleName();

    public Context context;
    private boolean useAlternateLayout;

    public ArrayList<? extends Object> items;
    private SparseBooleanArray checkedStates;

    public ItemListAdapter(Activity context, ArrayList<? extends Object> items) {
        super();
        this.context = context;
        this.items = items;
        checkedStates = new SparseBooleanArray(items.size());
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list or for a position outside 0 to size-1, such as position 5
        // in a 5-item list, instead of letting ArrayList throw IndexOutOfBoundsException.
        if (items == null || items.size() <= 0)
            return null;
        int size = items.size();
        if (position < 0 || position >= size)
            return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are inserted or removed ahead of a
        // row.
        return position;
    }

    public abstract View createAlternateView(final int position, View convertView, ViewGroup parent);

     public abstract View createDefaultView(final int position, View convertView, ViewGroup parent);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        if (useAlternateLayout) {
            row = createAlternateView(position, convertView, parent);
        } else {
            row = createDefaultView(position, convertView, parent);
        }
        return row;
    }

}
