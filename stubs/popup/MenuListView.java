/*
 * Stand-in for AndroidX AppCompat's MenuPopupWindow.MenuDropDownListView, which no registry here
 * serves: the plain ListView a menu popup shows its rows in.
 */
package popup;

import android.content.Context;
import android.widget.ListView;

public class MenuListView extends ListView {
    public MenuListView(Context context) {
        super(context);
    }
}
