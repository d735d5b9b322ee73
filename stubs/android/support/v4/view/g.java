/*
 * A small replacement, written for this project, for outside code that no package registry serves
 * under this name. Audio225252 calls b(item) to start the refresh item's spin and a(item) to stop
 * it. Both hand on to the menu item (the served support library's MenuItemImpl under AppCompat)
 * through its action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    private g() {}

    /** Starts the spin: an indeterminate ProgressBar as the item's action view. */
    public static void b(MenuItem item) {
        if (!(item.getActionView() instanceof ProgressBar)) {
            // The menu's own (themed) context is reached through a view the menu inflates.
            item.setActionView(android.R.layout.simple_list_item_1);
            ProgressBar spinner = new ProgressBar(item.getActionView().getContext());
            spinner.setIndeterminate(true);
            item.setActionView(spinner);
        }
    }

    /** Stops the spin: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
