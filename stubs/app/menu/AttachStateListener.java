/*
 * Stand-in for the attach-state listener of AndroidX AppCompat's StandardMenuPopup, which no registry
 * here serves: when the anchor leaves its window, the popup's layout listener is removed (through the
 * anchor's current observer if the stored one is dead) and this listener removes itself. kind names
 * the popup variant; only the standard popup (1) exists here.
 */
package app.menu;

import android.view.View;
import android.view.ViewTreeObserver;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final MenuPopupWindow popup;

    public AttachStateListener(int kind, MenuPopupWindow popup) {
        this.kind = kind;
        this.popup = popup;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        ViewTreeObserver vto = popup.treeObserver;
        if (vto != null) {
            if (!vto.isAlive()) {
                popup.treeObserver = vto = v.getViewTreeObserver();
            }
            vto.removeGlobalOnLayoutListener(popup.globalLayoutListener);
        }
        v.removeOnAttachStateChangeListener(this);
    }
}
