// Stand-in for a support-library class known only by its shrunk name: it starts and stops the
// refresh spinner of a menu item through the platform's menu item action view.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    /** Stops the spinner. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the spinner. */
    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }
}
