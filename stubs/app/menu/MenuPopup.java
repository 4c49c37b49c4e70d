/*
 * Stand-in for AndroidX AppCompat's MenuPopup, which no registry here serves: the base of a menu
 * shown in a popup list, with the members its popups override and the width measurement they share.
 * A tap on a row performs that item through the menu of the list's MenuAdapter.
 */
package app.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public abstract class MenuPopup implements MenuPresenter, AdapterView.OnItemClickListener {
    /** The rectangle the popup's enter/exit animations grow from and shrink to; may be null. */
    public Rect epicenterBounds;

    /** The widest row of the adapter measured unbounded, capped at maxWidth. */
    public static int measureMenuWidth(ListAdapter adapter, Context context, int maxWidth) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup parent = new FrameLayout(context);
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, parent);
            row.measure(spec, spec);
            width = Math.max(width, row.getMeasuredWidth());
            if (width >= maxWidth) {
                return maxWidth;
            }
        }
        return width;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list wraps the MenuAdapter when it has a header row; the outer adapter counts that row.
        ListAdapter outer = (ListAdapter) parent.getAdapter();
        ListAdapter inner = outer instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) outer).getWrappedAdapter() : outer;
        ((MenuAdapter) inner).menu.performItemAction((MenuItem) outer.getItem(position));
    }

    public abstract void show();

    public abstract void dismiss();

    public abstract boolean isShowing();

    public abstract ListView getListView();

    public abstract boolean isCascading();

    public abstract void onMenuChanged(MenuBuilder menu);

    public abstract void setAnchorView(View anchor);

    public abstract void setForceShowIcon(boolean forceShow);

    public abstract void setGravity(int gravity);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setVerticalOffset(int offset);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    public abstract void setTitleEnabled(boolean enabled);
}
