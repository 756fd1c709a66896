/*
 * Base for Sherlock screens that hands content setup, the start/stop/resume callbacks and
 * options-menu events to one ActionManager, passing itself as both the Activity and the Options
 * source. Subclasses override onRefresh. onMenuRefresh first lets the manager refresh the ad, then
 * calls onRefresh, and logs any exception. The final onMenu* and setLastUpdated* methods only
 * delegate. Both Options answers are true, so the shared menu is inflated and the home button
 * enabled.
 */
package com.zalriria.mobile;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ActionActivity extends SherlockActivity
    implements ActionManager.Options {

    private ActionManager mActionManager =
        new ActionManager(this, this, getSherlock());

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Runs after super so the inflated layout exists when the manager looks up its ad view.
        mActionManager.setContentView(layoutResId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActionManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActionManager.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActionManager.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The super result is ignored; the manager always returns true, so the menu is shown.
        return mActionManager.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The manager consumes only the home item; for anything else it returns false and super
        // handles it.
        return mActionManager.onOptionsItemSelected(item) ||
            super.onOptionsItemSelected(item);
    }

    public void onRefresh() {
        // Default for subclasses that do not override; a refresh only shows this toast.
        Toast.makeText(this, "Refresh not implemented yet", Toast.LENGTH_LONG)
            .show();
    }

    public void onMenuRefresh(MenuItem item) {
        try {
            mActionManager.onMenuRefresh(item);
            // The ad refresh runs before the subclass refresh; an exception from either is logged,
            // not thrown.
            onRefresh();
        } catch (Exception x) {
            Util.log("Exception (ActionActivity.onMenuRefresh): " + x.getMessage());
        }
    }

    final public void onMenuRoutes(MenuItem item) {
        mActionManager.onMenuRoutes(item);
    }

    final public void onMenuChangeCity(MenuItem item) {
        mActionManager.onMenuChangeCity(item);
    }

    final public void onMenuLogin(MenuItem item) {
        mActionManager.onMenuLogin(item);
    }

    final public void onMenuSettings(MenuItem item) {
        mActionManager.onMenuSettings(item);
    }

    final public void onMenuPrivacy(MenuItem item) {
        mActionManager.onMenuPrivacy(item);
    }

    final public void onMenuTerms(MenuItem item) {
        mActionManager.onMenuTerms(item);
    }

    final public void setLastUpdated(String strLastUpdated) {
        mActionManager.setLastUpdated(strLastUpdated);
    }

    final public void setLastUpdatedToRefresh() {
        mActionManager.setLastUpdatedToRefresh();
    }

    final public void setLastUpdatedToRefreshing() {
        mActionManager.setLastUpdatedToRefreshing();
    }

    @Override
    public boolean isMenuEnabled() {
        // Returning false would make the manager skip the shared menu and show the title instead.
        return true;
    }

    @Override
    public boolean isHomeButtonEnabled() {
        return true;
    }

    final public ActionManager getManager() {
        return mActionManager;
    }

}
