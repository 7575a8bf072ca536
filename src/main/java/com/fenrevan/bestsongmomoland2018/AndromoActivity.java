package com.fenrevan.bestsongmomoland2018;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the content through the setContentView() hook and shows or
 * hides the action bar as the screen asks.
 */
public abstract class AndromoActivity extends FragmentActivity {

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(
                    isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ends a screen's menu set-up; the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu) || menu.size() > 0;
    }

    public static class ThemeHelper {
        /** The material theme is there from Lollipop on. */
        public boolean isThemeEnabled(Context context, String themeName) {
            return "material".equals(themeName)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }
}
