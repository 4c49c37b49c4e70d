/*
 * Stand-in for AndroidX AppCompat's MenuPresenter.Callback, which no registry here serves: told when a
 * menu closes and when a submenu opens.
 */
package app.menu;

public interface MenuCallback {
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    void onOpenSubMenu(MenuBuilder subMenu);
}
