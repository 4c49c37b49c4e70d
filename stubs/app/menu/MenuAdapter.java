/*
 * Stand-in for AndroidX AppCompat's MenuAdapter, which no registry here serves: one row per visible
 * item of the menu, inflated from the given layout, whose @android:id/title TextView shows the
 * item's title (and its icon at the start when icons are forced).
 */
package app.menu;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MenuAdapter extends BaseAdapter {
    public final MenuBuilder menu;
    public final LayoutInflater inflater;
    public final int itemLayout;
    public boolean forceShowIcon;

    /** The menu has no action items, so overflow-only rows are the same visible items. */
    public MenuAdapter(MenuBuilder menu, LayoutInflater inflater, boolean overflowOnly, int itemLayout) {
        this.menu = menu;
        this.inflater = inflater;
        this.itemLayout = itemLayout;
    }

    @Override
    public int getCount() {
        return menu.getVisibleItems().size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menu.getVisibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(itemLayout, parent, false);
        MenuItem item = getItem(position);
        TextView title = view.findViewById(android.R.id.title);
        title.setText(item.getTitle());
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(forceShowIcon ? item.getIcon() : null, null, null, null);
        return view;
    }
}
