/*
 * Stand-in for AndroidX AppCompat's MenuPopupWindow (a ListPopupWindow), which no registry here
 * serves. It owns a real PopupWindow whose content is a MenuDropDownListView; show() builds the list
 * on first use and shows the window as a drop-down at the anchor, or updates it when already
 * showing. A tap on a row goes to itemClickListener.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

public class MenuPopupWindow {
    /** The plain ListView a menu popup shows its rows in. */
    public static class MenuDropDownListView extends ListView {
        public MenuDropDownListView(Context context) {
            super(context);
        }
    }

    public final Context context;
    public final PopupWindow popup;
    public MenuDropDownListView dropDownList;
    public ListAdapter adapter;
    public int dropDownHorizontalOffset;
    public int dropDownVerticalOffset;
    public boolean dropDownVerticalOffsetSet;
    /** Handed to the list on show(), so a tap on a row reaches it. */
    public AdapterView.OnItemClickListener itemClickListener;
    /** A modal popup takes focus and is not re-shown by the anchor's layout passes. */
    public boolean modal;
    public View dropDownAnchor;
    public int dropDownGravity;
    public final Rect tempRect = new Rect();
    public int dropDownWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    public Rect epicenterBounds;

    public MenuPopupWindow(Context context, int styleAttr) {
        this.context = context;
        this.popup = new PopupWindow(context, null, styleAttr);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (dropDownList != null) {
            dropDownList.setAdapter(adapter);
        }
    }

    public void show() {
        if (dropDownList == null) {
            dropDownList = new MenuDropDownListView(context);
            dropDownList.setAdapter(adapter);
            popup.setContentView(dropDownList);
        }
        dropDownList.setOnItemClickListener(itemClickListener);
        if (popup.isShowing()) {
            // -1 keeps the current height.
            popup.update(dropDownAnchor, dropDownHorizontalOffset, dropDownVerticalOffset, dropDownWidth, -1);
        } else {
            popup.setWidth(dropDownWidth);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setEpicenterBounds(epicenterBounds);
            popup.showAsDropDown(dropDownAnchor, dropDownHorizontalOffset, dropDownVerticalOffset, dropDownGravity);
        }
    }

    public void dismiss() {
        popup.dismiss();
        popup.setContentView(null);
        dropDownList = null;
    }
}
