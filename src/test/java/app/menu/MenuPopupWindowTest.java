/*
 * Tests MenuPopupWindow in a real Robolectric activity. showMenu builds a three-item menu with a
 * header title, shows it anchored to a 200×100 view, and logs dismissals and presenter callbacks
 * into events, so each test can check the order of closing, dismissing and submenu calls. The
 * tests cover key handling, item taps, closing by the owning menu and opening a submenu in a new
 * popup.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPopupWindowTest {
    final ArrayList<String> events = new ArrayList<>();
    MenuBuilder menu;
    MenuPopupWindow popup;
    MenuItem save;

    @Before
    public void showMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor, new ViewGroup.LayoutParams(200, 100));
        // Idling the main looper lays the anchor out, giving it the width of 200 that the submenu
        // offset relies on.
        shadowOf(Looper.getMainLooper()).idle();
        menu = new MenuBuilder();
        menu.headerTitle = "Video";
        save = menu.add("Save");
        menu.add("Share");
        menu.add("Report");
        popup = new MenuPopupWindow(activity, menu, anchor, android.R.attr.popupMenuStyle, false);
        popup.setOnDismissListener(() -> events.add("dismissed"));
        popup.setCallback(new MenuPresenter.Callback() {
            @Override
            public void onCloseMenu(MenuBuilder m, boolean all) {
                events.add("closed " + (m == menu ? "menu " : "sub ") + all);
            }

            @Override
            public void onOpenSubMenu(MenuBuilder subMenu) {
                events.add("opened " + subMenu.getItem(0).getTitle());
            }
        });
        // With the title enabled, the header title appears as the list's first row.
        popup.setTitleEnabled(true);
        popup.show();
    }

    /**
     * Builds each row's view from the adapter and reads the text in its android.R.id.title view.
     */
    static String[] titles(ListView list) {
        ListAdapter rows = list.getAdapter();
        String[] titles = new String[rows.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) rows.getView(i, null, list).findViewById(android.R.id.title)).getText().toString();
        }
        return titles;
    }

    @Test
    public void showsHeaderAndItemsThenMenuKeyDismissesForGood() {
        assertTrue(popup.isShowing());
        assertTrue(popup.popupWindow.popup.isShowing());
        ListView list = popup.getListView();
        assertEquals("[Video, Save, Share, Report]", java.util.Arrays.toString(titles(list)));
        // The header row is not enabled, so it cannot be tapped.
        assertFalse(list.getAdapter().isEnabled(0));

        // Back is not consumed and leaves the popup open.
        assertFalse(popup.onKey(list, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(popup.isShowing());
        // Menu is consumed: the menu is closed with all set to true, then the popup is dismissed.
        assertTrue(popup.onKey(list, KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.isShowing());
        assertFalse(popup.popupWindow.popup.isShowing());
        assertEquals("[closed menu true, dismissed]", events.toString());
        // A dismissed popup cannot be shown again.
        assertThrows(IllegalStateException.class, popup::show);
    }

    @Test
    public void tapOnARowRunsItsItemsListenerAndClosesThePopup() {
        save.setOnMenuItemClickListener(item -> events.add("clicked " + item.getTitle()));
        ListView list = popup.getListView();
        // Position 1 is Save, because the header takes row 0.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(popup.isShowing());
        assertFalse(popup.popupWindow.popup.isShowing());
        // On a tap, the item's listener runs first and dismissal comes before the close callback,
        // the reverse of the Menu key path.
        assertEquals("[clicked Save, dismissed, closed menu true]", events.toString());
    }

    @Test
    public void onlyAClosingOfItsOwnMenuDismissesIt() {
        // Closing a menu other than the popup's own is ignored.
        popup.onCloseMenu(new MenuBuilder(), true);
        assertTrue(popup.isShowing());
        // Closing its own menu dismisses the popup, with dismissal logged before the close
        // callback.
        menu.close(true);
        assertFalse(popup.isShowing());
        assertEquals("[dismissed, closed menu true]", events.toString());
    }

    @Test
    public void submenuOpensOnlyWithVisibleItemsAndTakesTheDismissListener() {
        // A submenu with no items is refused and the parent stays open.
        assertFalse(popup.showSubMenu(new SubMenuBuilder()));
        assertTrue(popup.isShowing());

        SubMenuBuilder quality = new SubMenuBuilder();
        quality.headerTitle = "Quality";
        quality.add("HD");
        popup.setHorizontalOffset(10);
        popup.setVerticalOffset(20);
        popup.setGravity(Gravity.END);
        assertEquals(200, popup.anchorView.getWidth());
        // Opening the submenu closes the parent with all set to false, then reports the submenu's
        // first item.
        assertTrue(popup.showSubMenu(quality));
        assertFalse(popup.isShowing());
        assertEquals("[closed menu false, opened HD]", events.toString());
        // The submenu's popup is registered as its first presenter.
        MenuPopupWindow sub = (MenuPopupWindow) quality.presenters.get(0);
        assertTrue(sub.isShowing());
        assertEquals("[Quality, HD]", java.util.Arrays.toString(titles(sub.getListView())));
        // 210 is the anchor width of 200 plus the horizontal offset of 10, given Gravity.END; the
        // vertical offset of 20 carries over as it is.
        assertEquals(210, sub.popupWindow.dropDownHorizontalOffset);
        assertEquals(20, sub.popupWindow.dropDownVerticalOffset);

        events.clear();
        // The submenu's popup took over the dismiss listener, and its close callback reports a
        // menu other than the parent.
        quality.close(true);
        assertFalse(sub.isShowing());
        assertEquals("[dismissed, closed sub true]", events.toString());
    }
}
