/*
 * Stand-in for ActionBarCompat's ActionBarFragmentActivity (not served by any registry). Its
 * subclasses show that it sits on the project's NavigationBarActivity, offers the support action
 * bar calls they make (on the platform action bar, where the window has one) and the
 * onAppDataLoad they call through super, which binds the navigation bar's buttons.
 */
package org.mariotaku.actionbarcompat;

import android.app.ActionBar;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.NavigationBarActivity;
import com.miretra.mea2.models.AppData;

public class ActionBarFragmentActivity extends NavigationBarActivity implements AppState.OnAppDataLoadedListener {

    public static class SupportActionBar {
        private final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void setDisplayHomeAsUpEnabled(boolean enabled) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }

        public void setTitle(int resId) {
            if (actionBar != null) {
                actionBar.setTitle(resId);
            }
        }
    }

    public SupportActionBar getSupportActionBar() {
        return new SupportActionBar(getActionBar());
    }

    public boolean requestSupportWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        initNavigationBar();
    }
}
