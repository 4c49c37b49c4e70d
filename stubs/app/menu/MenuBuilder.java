/*
 * Stand-in for AndroidX AppCompat's MenuBuilder, which no registry here serves: a menu holding a
 * header title and items, and the presenters that show it; close() tells each presenter. Performing
 * an item runs its click listener, then closes the menu.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuBuilder {
    public CharSequence headerTitle;
    public final ArrayList<MenuItem> items = new ArrayList<>();
    public final ArrayList<MenuPresenter> presenters = new ArrayList<>();
    public final HashMap<MenuItem, MenuItem.OnMenuItemClickListener> clickListeners = new HashMap<>();
    /** Set while close() runs, so a close reached from a presenter's onCloseMenu is ignored. */
    public boolean closing;

    /**
     * Adds a visible item without an icon. The item answers only the MenuItem calls the menu
     * classes and their callers make (title, visibility, icon, click listener); any other call throws.
     */
    public MenuItem add(CharSequence title) {
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getTitle": case "toString": return title;
                case "isVisible": return true;
                case "getIcon": return null;
                case "setOnMenuItemClickListener":
                    clickListeners.put((MenuItem) proxy, (MenuItem.OnMenuItemClickListener) args[0]);
                    return proxy;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
        items.add(item);
        return item;
    }

    public MenuItem getItem(int index) {
        return items.get(index);
    }

    public ArrayList<MenuItem> getVisibleItems() {
        ArrayList<MenuItem> visible = new ArrayList<>();
        for (MenuItem item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        return visible;
    }

    public boolean hasVisibleItems() {
        return !getVisibleItems().isEmpty();
    }

    public void performItemAction(MenuItem item) {
        MenuItem.OnMenuItemClickListener listener = clickListeners.get(item);
        if (listener != null) {
            listener.onMenuItemClick(item);
        }
        close(true);
    }

    public void addMenuPresenter(MenuPresenter presenter, Context context) {
        presenters.add(presenter);
    }

    public void close(boolean allMenusAreClosing) {
        if (closing) {
            return;
        }
        closing = true;
        for (MenuPresenter presenter : new ArrayList<>(presenters)) {
            presenter.onCloseMenu(this, allMenusAreClosing);
        }
        closing = false;
    }
}
