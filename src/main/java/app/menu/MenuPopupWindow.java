/*
 * Shows a menu as one dropdown list anchored to a view, using AppCompat's MenuPopupWindow, which
 * owns the underlying PopupWindow and its list. Callers set the anchor, gravity, offsets and title
 * through setters, then call show(). show() measures the adapter once, sizes the popup, hooks layout and
 * attach-state listeners onto the anchor, and displays it. Dismissal comes back through onDismiss,
 * which marks the instance dismissed, closes the menu, detaches those listeners and forwards to
 * the dismiss listener. The dismissed flag is never cleared, so after a dismissal show() throws
 * instead of reopening.
 */
package app.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.shortplay.R;

import androidx.appcompat.widget.MenuPopupWindow.MenuDropDownListView;

public final class MenuPopupWindow extends MenuPopup implements PopupWindow.OnDismissListener, View.OnKeyListener {
    public final Context context;
    public final MenuBuilder menu;
    public final boolean showIcons;
    public final MenuAdapter adapter;
    /**
     * Style attribute used both for this popup's helper and for any submenu helper created in
     * showSubMenu.
     */
    public final int popupStyleAttr;
    public final int popupMaxWidth;
    public View anchor;
    public final androidx.appcompat.widget.MenuPopupWindow popupWindow;
    public PopupWindow.OnDismissListener dismissListener;
    /**
     * The anchor captured by show(); listeners are attached to and removed from this view, and
     * submenus anchor to it, even if setAnchorView later changes anchor.
     */
    public View anchorView;
    public MenuPresenter.Callback presenterCallback;
    public final GlobalLayoutListener globalLayoutListener = new GlobalLayoutListener(this, 1);
    /**
     * The observer the global layout listener was registered on; null means no listener is
     * registered, which show() uses to avoid registering twice.
     */
    public ViewTreeObserver treeObserver;
    public boolean showTitle;
    /**
     * Whether contentWidth matches the current adapter contents; invalidateContent clears it so
     * the next show() measures again.
     */
    public boolean measured;
    /**
     * Set once by onDismiss and never reset, so isShowing() stays false from then on.
     */
    public boolean dismissed;
    public int gravity = 0;
    public final AttachStateListener attachStateListener = new AttachStateListener(1, this);
    public int contentWidth;

    public MenuPopupWindow(Context context, MenuBuilder menu, View anchor, int popupStyleAttr, boolean showIcons) {
        this.context = context;
        this.menu = menu;
        this.showIcons = showIcons;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.adapter = new MenuAdapter(menu, inflater, showIcons, R.layout.menu_item);
        this.popupStyleAttr = popupStyleAttr;
        Resources r = context.getResources();
        // The width limit is the larger of half the screen width and a dimension resource; e.g. a
        // 1080-pixel screen with a 600-pixel resource gives max(540, 600) = 600.
        this.popupMaxWidth = Math.max(r.getDisplayMetrics().widthPixels / 2, r.getDimensionPixelSize(R.dimen.menu_popup_max_width));
        this.anchor = anchor;
        this.popupWindow = new androidx.appcompat.widget.MenuPopupWindow(context, popupStyleAttr);
        // Registering as a presenter is what routes the menu's close and submenu requests to
        // onCloseMenu and showSubMenu.
        menu.addMenuPresenter(this, context);
    }

    @Override
    public final void onDismiss() {
        // Set before closing the menu so that any dismiss() reached during the close sees
        // isShowing() false and does not dismiss again.
        this.dismissed = true;
        this.menu.close(true);
        ViewTreeObserver vto = this.treeObserver;
        if (vto != null) {
            // A dead observer cannot be used for removal, so the anchor's current observer is
            // fetched instead.
            if (!vto.isAlive()) {
                this.treeObserver = this.anchorView.getViewTreeObserver();
            }
            this.treeObserver.removeGlobalOnLayoutListener(this.globalLayoutListener);
            this.treeObserver = null;
        }
        this.anchorView.removeOnAttachStateChangeListener(this.attachStateListener);
        PopupWindow.OnDismissListener listener = this.dismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean modeChange) {
        // Only closes of the menu this popup presents are handled; other menus are ignored.
        if (menu != this.menu) {
            return;
        }
        // The popup is dismissed before the callback runs, so the callback sees it already
        // closing.
        dismiss();
        MenuPresenter.Callback cb = this.presenterCallback;
        if (cb != null) {
            cb.onCloseMenu(menu, modeChange);
        }
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // A released menu key closes the popup and consumes the event; every other key falls
        // through to the list's own handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public final void setCallback(MenuPresenter.Callback callback) {
        this.presenterCallback = callback;
    }

    @Override
    public final boolean showSubMenu(SubMenuBuilder menu) {
        // A submenu with no visible items is not opened, and false tells the caller nothing was
        // shown.
        if (menu.hasVisibleItems()) {
            MenuPopupHelper helper = new MenuPopupHelper(this.context, menu, this.anchorView, this.showIcons, this.popupStyleAttr, 0);
            MenuPresenter.Callback callback = this.presenterCallback;
            helper.callback = callback;
            MenuPresenter popupBase = helper.popup;
            if (popupBase != null) {
                popupBase.setCallback(callback);
            }
            // Icons are forced in the submenu only if at least one visible item has an icon; the
            // loop stops at the first such item.
            int count = menu.items.size();
            boolean hasIcon = false;
            for (int i = 0; i < count; i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.getIcon() != null) {
                    hasIcon = true;
                    break;
                }
            }
            helper.forceShowIcon = hasIcon;
            MenuPopup sub = helper.popup;
            if (sub != null) {
                sub.setForceShowIcon(hasIcon);
            }
            // The dismiss listener moves to the submenu and is cleared here, so it fires when the
            // submenu closes rather than when this popup goes away.
            helper.dismissListener = this.dismissListener;
            this.dismissListener = null;
            this.menu.close(false);
            int hOff = this.popupWindow.dropDownHorizontalOffset;
            int vOff = 0;
            // The vertical offset applies only if setVerticalOffset was called; otherwise 0 is
            // used.
            if (this.popupWindow.dropDownVerticalOffsetSet) {
                vOff = this.popupWindow.dropDownVerticalOffset;
            }
            int xOff = hOff;
            // START/END are resolved against the anchor's layout direction. With right gravity the
            // submenu shifts by the anchor's width, e.g. offset 10 with a 200-pixel anchor gives 210.
            if ((Gravity.getAbsoluteGravity(this.gravity, this.anchor.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                xOff += this.anchor.getWidth();
            }
            // If tryShow fails, the submenu is shown with the computed offsets, but only when it
            // has an anchor; without one it cannot open and false is returned.
            if (!helper.tryShow()) {
                if (helper.anchorView != null) {
                    helper.showPopup(xOff, vOff, true, true);
                } else {
                    return false;
                }
            }
            // The callback, if any, is told which submenu opened; true is returned whether or not
            // a callback is set.
            MenuPresenter.Callback cb = this.presenterCallback;
            if (cb != null) {
                cb.onOpenSubMenu(menu);
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public final ListView getListView() {
        return this.popupWindow.dropDownList;
    }

    @Override
    public final void dismiss() {
        if (isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    @Override
    public final void invalidateContent() {
        // The width is re-measured on the next show() and the adapter refreshes its rows.
        this.measured = false;
        MenuAdapter menuAdapter = this.adapter;
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isCascading() {
        return false;
    }

    @Override
    public final void onMenuChanged(MenuBuilder menuBuilder) {
    }

    @Override
    public final void setAnchorView(View view) {
        this.anchor = view;
    }

    @Override
    public final void setForceShowIcon(boolean forceShow) {
        this.adapter.forceShowIcon = forceShow;
    }

    @Override
    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public final void setHorizontalOffset(int offset) {
        this.popupWindow.dropDownHorizontalOffset = offset;
    }

    @Override
    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public final void setTitleEnabled(boolean enabled) {
        this.showTitle = enabled;
    }

    @Override
    public final void setVerticalOffset(int offset) {
        this.popupWindow.dropDownVerticalOffset = offset;
        // The flag records that an offset was set explicitly, which showSubMenu checks before
        // using it.
        this.popupWindow.dropDownVerticalOffsetSet = true;
    }

    @Override
    public final boolean isShowing() {
        // Both checks are needed: once dismissed, this reports false whatever the window's own
        // state.
        return !this.dismissed && this.popupWindow.popup.isShowing();
    }

    @Override
    public final void show() {
        // Calling show() while the popup is already visible does nothing.
        if (isShowing()) {
            return;
        }
        // The popup opens only when it has not been dismissed and has an anchor; otherwise the
        // exception below is thrown.
        if (!this.dismissed && this.anchor != null) {
            this.anchorView = this.anchor;
            PopupWindow w = this.popupWindow.popup;
            // Dismissal from the window is routed to onDismiss, and a tap on a row to onItemClick.
            w.setOnDismissListener(this);
            this.popupWindow.itemClickListener = this;
            this.popupWindow.modal = true;
            // The window is made focusable so the list can receive key events such as the menu key
            // handled in onKey.
            w.setFocusable(true);
            View target = this.anchorView;
            // The stored observer is always refreshed to the anchor's current one, but the layout
            // listener is added only if none was registered before.
            boolean needsListener = this.treeObserver == null;
            ViewTreeObserver vto = target.getViewTreeObserver();
            this.treeObserver = vto;
            if (needsListener) {
                vto.addOnGlobalLayoutListener(this.globalLayoutListener);
            }
            target.addOnAttachStateChangeListener(this.attachStateListener);
            this.popupWindow.dropDownAnchor = target;
            this.popupWindow.dropDownGravity = this.gravity;
            // The measured width is cached until invalidateContent clears measured.
            if (!this.measured) {
                this.contentWidth = MenuPopup.measureMenuWidth(this.adapter, this.context, this.popupMaxWidth);
                this.measured = true;
            }
            // The popup width includes the background's horizontal padding.
            int width = this.contentWidth;
            Rect padding = this.popupWindow.tempRect;
            Drawable background = w.getBackground();
            if (background != null) {
                background.getPadding(padding);
                this.popupWindow.dropDownWidth = padding.left + padding.right + width;
            } else {
                this.popupWindow.dropDownWidth = width;
            }
            // The popup does not interact with a soft keyboard.
            w.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // The epicenter rectangle is copied, so later changes to the inherited epicenterBounds
            // do not reach the helper.
            this.popupWindow.epicenterBounds = epicenterBounds != null ? new Rect(epicenterBounds) : null;
            // The list is read only after this first show; the adapter is set afterwards and a
            // second show applies it.
            this.popupWindow.show();
            MenuDropDownListView listView = this.popupWindow.dropDownList;
            listView.setOnKeyListener(this);
            if (this.showTitle) {
                MenuBuilder m = this.menu;
                // A header row is added only when titles are enabled and the menu has a header
                // title. It is added disabled and not selectable, so it cannot be chosen like an
                // item.
                if (m.headerTitle != null) {
                    FrameLayout titleItemView = (FrameLayout) LayoutInflater.from(this.context).inflate(R.layout.menu_header_item, listView, false);
                    TextView titleView = titleItemView.findViewById(android.R.id.title);
                    if (titleView != null) {
                        titleView.setText(m.headerTitle);
                    }
                    titleItemView.setEnabled(false);
                    listView.addHeaderView(titleItemView, null, false);
                }
            }
            this.popupWindow.setAdapter(this.adapter);
            this.popupWindow.show();
            return;
        }
        throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
    }
}
