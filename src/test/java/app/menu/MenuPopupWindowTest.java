package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuPopupWindowTest {
    @Test
    public void showsHeaderAndItemsThenMenuKeyDismissesForGood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        MenuBuilder menu = new MenuBuilder();
        menu.headerTitle = "Video";
        menu.add("Save");
        menu.add("Share");
        MenuPopupWindow popup = new MenuPopupWindow(activity, menu, anchor, android.R.attr.popupMenuStyle, false);
        ArrayList<String> events = new ArrayList<>();
        popup.setOnDismissListener(() -> events.add("dismissed"));
        popup.setCallback(new MenuCallback() {
            @Override
            public void onCloseMenu(MenuBuilder m, boolean all) {
                assertSame(menu, m);
                events.add("closed " + all);
            }

            @Override
            public void onOpenSubMenu(MenuBuilder subMenu) {
            }
        });
        popup.setTitleEnabled(true);
        popup.show();

        assertTrue(popup.isShowing());
        assertTrue(popup.popupWindow.popup.isShowing());
        ListView list = popup.getListView();
        ListAdapter rows = list.getAdapter();
        String[] titles = {"Video", "Save", "Share"};
        assertEquals(titles.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = rows.getView(i, null, list).findViewById(android.R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertFalse(rows.isEnabled(0));

        assertFalse(popup.onKey(list, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(popup.onKey(list, KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(popup.isShowing());
        assertFalse(popup.popupWindow.popup.isShowing());
        assertEquals("[closed true, dismissed]", events.toString());
        assertThrows(IllegalStateException.class, popup::show);
    }
}
