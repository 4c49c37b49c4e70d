/*
 * Stand-in for AndroidX AppCompat's MenuPopupHelper, which no registry here serves: opens a submenu in
 * its own MenuPopupWindow at an anchor. The popup is made on first show and dropped when it is
 * dismissed, which is then passed on to dismissListener.
 */
package app.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

public final class MenuPopupHelper {
    public final Context context;
    public final SubMenuBuilder menu;
    public View anchorView;
    public final boolean overflowOnly;
    public final int styleAttr;
    public MenuPresenter.Callback callback;
    public MenuPopup popup;
    public boolean forceShowIcon;
    public PopupWindow.OnDismissListener dismissListener;

    public MenuPopupHelper(Context context, SubMenuBuilder menu, View anchorView, boolean overflowOnly, int styleAttr, int styleRes) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
        this.overflowOnly = overflowOnly;
        this.styleAttr = styleAttr;
    }

    /** Whether the submenu is already showing; the caller shows it with its offsets when not. */
    public boolean tryShow() {
        return popup != null && popup.isShowing();
    }

    public void showPopup(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
        if (popup == null) {
            MenuPopupWindow p = new MenuPopupWindow(context, menu, anchorView, styleAttr, overflowOnly);
            p.setOnDismissListener(() -> {
                popup = null;
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            });
            p.setCallback(callback);
            p.setForceShowIcon(forceShowIcon);
            popup = p;
        }
        if (useOffsets) {
            popup.setHorizontalOffset(xOffset);
            popup.setVerticalOffset(yOffset);
            // The animations grow from a 48dp square centred on the offset point.
            int half = (int) (24 * context.getResources().getDisplayMetrics().density);
            popup.epicenterBounds = new Rect(xOffset - half, yOffset - half, xOffset + half, yOffset + half);
        }
        popup.setTitleEnabled(showTitle);
        popup.show();
    }
}
