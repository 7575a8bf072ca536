// Stand-in for the ad service: it shows no ads and leaves the ad layout empty.
package com.fenrevan.bestsongmomoland2018;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
