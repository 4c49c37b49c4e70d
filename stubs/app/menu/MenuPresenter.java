/*
 * Stand-in for AndroidX AppCompat's MenuPresenter and its Callback, which no registry here serves:
 * what presents a MenuBuilder and is told when it closes.
 */
package app.menu;

public interface MenuPresenter {
    /** Told when a menu closes and when a submenu opens. */
    interface Callback {
        void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

        void onOpenSubMenu(MenuBuilder subMenu);
    }

    void setCallback(Callback callback);

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean showSubMenu(SubMenuBuilder subMenu);

    /** Called when the menu's items changed (AppCompat's updateMenuView). */
    void invalidateContent();
}
