/*
 * Stand-in for AndroidX AppCompat's MenuPresenter, which no registry here serves: what presents a
 * MenuBuilder and is told when it closes.
 */
package app.menu;

public interface MenuPresenter {
    void setCallback(MenuCallback callback);

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean showSubMenu(MenuItemsHolder subMenu);

    /** Called when the menu's items changed (AppCompat's updateMenuView). */
    void invalidateContent();
}
