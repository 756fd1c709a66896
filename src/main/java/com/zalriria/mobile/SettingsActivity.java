/*
 * Builds the settings screen and applies each change the user makes on it. onCreate reads the
 * current values from Settings, shows version text (with an update button only when a newer
 * version exists) and the sign-in state. The handlers that take a View write changes back through
 * Settings or the manager, or they start other screens. A hidden debug section appears after five
 * taps within ten seconds of the first tap.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class SettingsActivity
    extends ActionActivity
  {
    private CheckBox mcheckTrackInBackground;
    private CheckBox mcheckKeepScreenOn;
    private View mviewDebug;
    /**
     * Starts at 0, so the first tap always opens a new ten-second window, because the time since 0
     * far exceeds ten seconds.
     */
    private long mtickFirstDebugTap = 0;
    private int mnDebugTaps = 0;

    @Override public boolean isMenuEnabled ()
      {
        return false;
      }

    @Override
    protected void onCreate (Bundle oInstance)
      {
        // If any lookup or setup step throws, the rest of the setup is skipped and the failure is
        // only logged.
        try
          {
            super.onCreate (oInstance);
            setContentView (R.layout.activity_settings);
            getManager().setLastUpdated (null);
            mcheckTrackInBackground = Util.getView (this, R.id.checkTrackInBackground);
            mcheckKeepScreenOn = Util.getView (this, R.id.checkKeepScreenOn);
            mviewDebug = Util.getView (this, R.id.layoutDebug);
              
            mcheckTrackInBackground.setChecked (Settings.getTrackInBackground());
            mcheckKeepScreenOn.setChecked (Settings.getKeepScreenOn());
            
            // INVISIBLE keeps the section's space in the layout, and only onDebugTap ever makes it
            // visible.
            mviewDebug.setVisibility (View.INVISIBLE);
            
            TextView viewVersionInfo = Util.getView (this, R.id.textVersionInfo);
            Settings.VersionInfo versionInfo = Settings.getVersionInfo();
            View viewUpdate = Util.getView (this, R.id.btnUpdate);
            
            if (versionInfo.isUpdateAvailable())
              {
                String strVersionInfo = String.format (getString (R.string.version_update_available_fmt), versionInfo.getInstalledVersionName(), versionInfo.getLatestVersionName());
                String strLatestMsg = versionInfo.getLatestMsg();
                // The release message is appended after a blank line, and only when it is
                // non-empty.
                if ((strLatestMsg != null) && (strLatestMsg.length() > 0))
                  strVersionInfo += "\r\n\r\n" + strLatestMsg;
                  
                viewVersionInfo.setText (strVersionInfo);
                viewUpdate.setVisibility (View.VISIBLE);
              }
            else
              {
                viewVersionInfo.setText (String.format (getString (R.string.version_no_update), versionInfo.getInstalledVersionName()));
                // GONE removes the button from the layout entirely, so it takes no space when no
                // update exists.
                viewUpdate.setVisibility (View.GONE);
              }

            TextView viewUser = Util.getView (this, R.id.textMyZalririaUser);
            Button btnSignIn = Util.getView (this, R.id.btnSignIn);              
            
            if (Settings.getUserIsActive())
              {
                viewUser.setText (String.format (getString (R.string.my_zalriria_logged_in_fmt), Settings.getUserName ()));
                btnSignIn.setText (R.string.menu_logout);
              }
            else
              {
                viewUser.setText (getString (R.string.my_zalriria_logged_out));
                btnSignIn.setText (R.string.menu_login);
              }
          }
        catch (Exception x)
          {
            Util.log ("Exception (SettingsActivity.onCreate): " + x.getMessage ());
          }
      }

    public void onUpdate (View view)
      {
        Util.launchMarket (this);
      }

    public void onSignIn (View view)
      {
        if (Settings.getUserIsActive())
          {
            // After logging out, the app returns to the map instead of staying on this screen.
            Settings.logout();
            getManager().goBackToMap();
          }
        else
          {
            startActivity (new Intent (this, LoginActivity.class));
          }
      }

    public void onTrackInBackground (View view)
      {
        boolean bTrackInBackground = mcheckTrackInBackground.isChecked();
        Settings.putTrackInBackground (bTrackInBackground);
        
        // Turning tracking off also switches off GPS on the map view now, reached through the
        // application's stored MapActivity.
        if (!bTrackInBackground)
          {
            ZalririaApplication oApp = (ZalririaApplication) getApplication();
            oApp.getMapActivity().getMapView().disableGps();
          }
      }

    public void onKeepScreenOn (View view)
      {
        // Goes through the manager instead of writing Settings directly, unlike the
        // background-tracking checkbox.
        getManager().putKeepScreenOn (mcheckKeepScreenOn.isChecked());
      }

    public void onReloadMap (View view)
      {
        Intent intent = new Intent (this, MapActivity.class);
        // The extra asks MapActivity to clear its cache. CLEAR_TOP brings an existing MapActivity
        // to the front and closes the activities above it, and finish() closes this screen as
        // well.
        intent.putExtra ("com.zalriria.mobile.extra.map.clearCache", true);
        intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity (intent);
        finish ();
      }

    public void onDebugTap (View view)
      {
        long tickNow = System.currentTimeMillis();
        // Example: taps at 0, 2, 4, 6 and 8 seconds reach five and show the debug section. A tap
        // 11 seconds after the window began resets the count and starts a new window, so it counts
        // as 1. Once shown, the section is never hidden again.
        if (tickNow - mtickFirstDebugTap > 10 * Util.MS_PER_SEC)
          {
            mnDebugTaps = 0;
            mtickFirstDebugTap = tickNow;
          }
        
        ++mnDebugTaps;
        if (mnDebugTaps >= 5)
          {
            mviewDebug.setVisibility (View.VISIBLE);
          }
      }

    public void onDebugSettings (View view)
      {
        startActivity (new Intent (this, DebugSettingsActivity.class));
      }

  }
