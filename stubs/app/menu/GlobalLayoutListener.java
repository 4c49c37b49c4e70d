/*
 * Stand-in for the layout listener of AndroidX AppCompat's StandardMenuPopup, which no registry here
 * serves: after a layout pass a showing, non-modal popup is dismissed if its anchor is gone or hidden,
 * and otherwise shown again to follow the anchor. kind names the popup variant; only the standard
 * popup (1) exists here.
 */
package app.menu;

import android.view.View;
import android.view.ViewTreeObserver;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MenuPopupWindow popup;
    public final int kind;

    public GlobalLayoutListener(MenuPopupWindow popup, int kind) {
        this.popup = popup;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        if (popup.isShowing() && !popup.popupWindow.modal) {
            View anchor = popup.anchorView;
            if (anchor == null || !anchor.isShown()) {
                popup.dismiss();
            } else {
                popup.popupWindow.show();
            }
        }
    }
}
