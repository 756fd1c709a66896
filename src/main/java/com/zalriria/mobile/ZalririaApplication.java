/*
 * Runs app-wide setup of Settings and Util when the process starts, before any activity. It also
 * keeps a MapActivity reference that other screens use to reach the map view, which stays null
 * until setMapActivity is called.
 */
package com.zalriria.mobile;

import android.app.Application;

public class ZalririaApplication
    extends Application
  {
    private MapActivity mactivityMap;


    @Override
    public void onCreate ()
      {
        super.onCreate();
        Settings.init (this);
        Util.Init (this);
      }

    public MapActivity getMapActivity ()
      {
        return (mactivityMap);
      }

    public void setMapActivity (MapActivity activityMap)
      {
        mactivityMap = activityMap;
      }

  }
