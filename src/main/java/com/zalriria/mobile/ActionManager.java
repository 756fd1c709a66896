/*
 * Shared action-bar and screen logic for activities that hold one instance and forward their
 * callbacks to it. On content setup it finds the ad view and shows, hides or reloads the ad
 * according to Settings. Start and stop report the activity to analytics. On resume it applies
 * keep-screen-on, refreshes the ad, checks the version and the user, and handles an expired
 * account. It builds the common menu from Options answers and the stored last-updated text, and
 * the menu handlers start the other screens. Every call that touches views is posted to the UI
 * thread.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

public class ActionManager {

    /**
     * Lets each host choose whether the common menu and the home button are used.
     */
    interface Options {
        public boolean isMenuEnabled();
        public boolean isHomeButtonEnabled();
    }

    private Activity mActivity;
    private ActionBarSherlock mSherlock;
    private Options mOptions;
    /**
     * Stays null when the layout has no adView; refreshAd then does nothing.
     */
    private AdView mviewAd;

    ActionManager(Activity activity, Options options, ActionBarSherlock sherlock) {
        mActivity = activity;
        mOptions = options;
        mSherlock = sherlock;
    }

    /**
     * The layout id is not used; only the already inflated view tree is searched. A failed cast or
     * lookup is logged and leaves the ad untouched.
     */
    public void setContentView(int layoutResId) {
        try {
            mviewAd = (AdView) mActivity.findViewById(R.id.adView);
            refreshAd();
        } catch (Exception x) {
            Util.log("Exception (ActionManager.setContentView): " + x.getMessage());
        }
    }

    public void onStart() {
        try {
            EasyTracker.getInstance().activityStart(mActivity);
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onStart): " + x.getMessage());
        }
    }

    public void onStop() {
        try {
            EasyTracker.getInstance().activityStop(mActivity);
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onStop): " + x.getMessage());
        }
    }

    public void onResume() {
        try {
            // Steps run in order: screen flag, ad, version check, user verification, then the
            // expiry test that relies on the verified state.
            resetKeepScreenOn();
            refreshAd();
            Settings.getVersionInfo().check(mActivity);
            Settings.verifyUser();

            // A stored id with an inactive user means the account expired; clearing the id first
            // means the next resume skips this alert.
            if (Settings.getUserId().length() > 0 &&
                !Settings.getUserIsActive())
            {
                // user has expired...
                Settings.putUserId("");
                Util.showAlert(mActivity,
                               R.string.msg_account_expired_title,
                               R.string.msg_account_expired_msg,
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Confirming the alert goes back to the map, or rebuilds
                                       // the menu and refreshes the ad when already there.
                                       goBackToMap();
                                   }
                               });
            }
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onResume): " + x.getMessage());
        }
    }

    /**
     * Stores the choice and applies it to the current window at once instead of waiting for the
     * next resume.
     */
    public void putKeepScreenOn(boolean bNew) {
        Settings._putKeepScreenOn(bNew);
        resetKeepScreenOn();
    }

    private void resetKeepScreenOn() {
        if (Settings.getKeepScreenOn()) {
            mActivity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mActivity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts at 0, so the first refresh with ads on always loads, since the current time minus 0
     * exceeds any realistic gap.
     */
    private long mtickLastAd = 0;

    private void refreshAd() {
        if (mviewAd != null) {
            if (Settings.showAds()) {
                final long tickNow = System.currentTimeMillis();

                // The view is shown on every refresh, so one hidden while ads were off comes back
                // at once; only the load below is throttled.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mviewAd.setVisibility(View.VISIBLE);
                    }
                });

                // Example: with a 60000 ms minimum and the last load at 100000, a refresh at
                // 130000 gives 30000 and skips the load; one at 160000 loads.
                if (tickNow - mtickLastAd >= Settings.getMinMsBetweenAds()) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mviewAd.loadAd(new AdRequest());

                            // The time is recorded only when the load actually runs on the UI
                            // thread.
                            mtickLastAd = tickNow;
                        }
                    });
                }
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mviewAd.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (mOptions.isMenuEnabled()) {
                // When the common menu is shown, the title is hidden to leave room for it.
                mSherlock.getActionBar().setDisplayShowTitleEnabled(false);
                mSherlock.getMenuInflater().inflate(R.menu.common, menu);
                MenuItem item;

                // The refresh item shows the last-updated text only if one was set and is
                // non-empty; otherwise it keeps its resource title.
                if ((item = menu.findItem(R.id.menu_refresh)) != null &&
                    mstrLastUpdated != null && mstrLastUpdated.length() > 0) {
                    item.setTitle(mstrLastUpdated);
                }
                // The login item reads logout for an active user and login otherwise, matching
                // what onMenuLogin will do.
                item = menu.findItem(R.id.menu_login);
                if (Settings.getUserIsActive()) {
                    item.setTitle(R.string.menu_logout);
                } else {
                    item.setTitle(R.string.menu_login);
                }
            } else {
                mSherlock.getActionBar().setDisplayShowTitleEnabled(true);
            }

            if (mOptions.isHomeButtonEnabled()) {
                // Only ever enables the home button; a false answer leaves it as the action bar
                // had it.
                mSherlock.getActionBar().setHomeButtonEnabled(true);
            }
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onCreateOptionsMenu): " + x.getMessage());
        }

        // Always true, even after a logged exception, so the host always displays the menu.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
            case android.R.id.home:
                // App icon in Action Bar clicked; go home
                Intent intent = new Intent(mActivity, MapActivity.class);
                // CLEAR_TOP brings an existing map screen to the top of the stack, and finish
                // removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                mActivity.finish();
                return true;
            }
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onOptionsItemSelected): " + x.getMessage());
        }

        // False tells the host to let its superclass handle the item.
        return false;
    }

    public void onMenuRoutes(MenuItem item) {
        try {
            // Routes need an active user; otherwise the login screen opens instead.
            if (Settings.getUserIsActive()) {
                mActivity.startActivity(new Intent(mActivity, RouteListActivity.class));
            } else {
                mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
            }
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuRoutes): " + x.getMessage());
        }
    }

    public void onMenuRefresh(MenuItem item) {
        try {
            refreshAd();
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuRefresh): " + x.getMessage());
        }
    }

    public void onMenuChangeCity(MenuItem item) {
        try {
            mActivity.startActivity(new Intent(mActivity, ChangeCityActivity.class));
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuChangeCity): " + x.getMessage());
        }
    }

    public void onMenuLogin(MenuItem item) {
        try {
            // The same item toggles: an active user is logged out and sent back to the map, anyone
            // else is sent to login.
            if (Settings.getUserIsActive()) {
                Settings.logout();
                goBackToMap();
            } else {
                mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
            }
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuLogin): " + x.getMessage());
        }
    }

    public void goBackToMap() {
        // On the map screen nothing is relaunched; the menu is rebuilt so the login title flips,
        // and the ad state is reapplied.
        if (mActivity instanceof MapActivity) {
            // already in map activity...
            invalidateOptionsMenu();
            refreshAd();
        } else {
            // NOTE: force a reload of the map
            Intent i = new Intent(mActivity, MapActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(i);
            mActivity.finish();
        }
    }

    public void onMenuSettings(MenuItem item) {
        try {
            mActivity.startActivity(new Intent(mActivity, SettingsActivity.class));
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuSettings): " + x.getMessage());
        }
    }

    public void onMenuPrivacy(MenuItem item) {
        try {
            Intent i = new Intent(mActivity, TextFileActivity.class);
            // The privacy and terms handlers share TextFileActivity and the same extra key,
            // differing only in the URL passed.
            i.putExtra("com.zalriria.mobile.extra.textFile.url", Settings.getPrivacyPolicyUrl());
            mActivity.startActivity(i);
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuPrivacy): " + x.getMessage());
        }
    }

    public void onMenuTerms(MenuItem item) {
        try {
            Intent i = new Intent(mActivity, TextFileActivity.class);
            i.putExtra("com.zalriria.mobile.extra.textFile.url", Settings.getTermsOfUseUrl());
            mActivity.startActivity(i);
        } catch (Exception x) {
            Util.log("Exception (ActionManager.onMenuTerms): " + x.getMessage());
        }
    }

    public void invalidateOptionsMenu() {
        // Posted to the UI thread so setLastUpdated and goBackToMap can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSherlock.dispatchInvalidateOptionsMenu();
                } catch (Exception x) {
                    Util.log("Exception (ActionManager.invalidateOptionsMenu): " + x.getMessage());
                }
            }
        });
    }

    /**
     * Read by onCreateOptionsMenu as the refresh item's title; null or empty keeps the default
     * title.
     */
    private String mstrLastUpdated;

    private void setRawLastUpdated(String strRawLastUpdated) {
        mstrLastUpdated = strRawLastUpdated;
        // Invalidation makes the menu be rebuilt so the new text appears.
        invalidateOptionsMenu();
    }

    /**
     * A null value is shown as the na string, so the title becomes the prefix resource followed by
     * that text instead of the word null.
     */
    public void setLastUpdated(String strLastUpdated) {
        if (strLastUpdated == null)
            strLastUpdated = mActivity.getString(R.string.na);

        setRawLastUpdated(mActivity.getString(R.string.last_updated_prefix) +
                          strLastUpdated);
    }

    public void setLastUpdatedToRefresh() {
        // Restores the plain refresh label, as after a finished download.
        setRawLastUpdated(mActivity.getString(R.string.menu_refresh));
    }

    public void setLastUpdatedToRefreshing() {
        // Shows the in-progress label while a download is running.
        setRawLastUpdated(mActivity.getString(R.string.menu_refreshing));
    }

}
