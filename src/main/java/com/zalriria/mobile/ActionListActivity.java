/*
 * List-screen counterpart of ActionActivity. It sends content setup, lifecycle callbacks and menu
 * events to its own ActionManager in the same way. A refresh first reloads the ad through the
 * manager, then calls the overridable onRefresh. Both Options answers are true, so list screens
 * get the shared menu and an enabled home button.
 */
package com.zalriria.mobile;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ActionListActivity extends SherlockListActivity
    implements ActionManager.Options {

    /**
     * The manager keeps this activity both as the Activity it drives and as its Options source.
     */
    private ActionManager mActionManager =
        new ActionManager(this, this, getSherlock());

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Called after super so the manager's lookup of the ad view sees the inflated layout.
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
        // The manager's value is returned; it is always true.
        return mActionManager.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed by the manager; any other item falls through to the list activity's own
        // handling.
        return mActionManager.onOptionsItemSelected(item) ||
            super.onOptionsItemSelected(item);
    }

    public void onRefresh() {
        // Placeholder refresh that subclasses are expected to override.
        Toast.makeText(this, "Refresh not implemented yet", Toast.LENGTH_LONG)
            .show();
    }

    public void onMenuRefresh(MenuItem item) {
        try {
            mActionManager.onMenuRefresh(item);
            // Order matters: the ad is refreshed first, then the screen's own refresh runs;
            // failures are only logged.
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
        // A false here would leave the menu uninflated and the action-bar title visible.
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
