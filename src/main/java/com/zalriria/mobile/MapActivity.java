/*
 * Hosts the map screen, showing one of four overlapping layers (splash, update-required, error,
 * map) plus a loading indicator, and reacts to MapView through MapView.EventListener. onCreate
 * registers this activity with the application, starts Census reporting, binds the views and,
 * unless an update is required, calls mviewMap.load. MapView then reports onMapLoaded or
 * onNetworkError, which swap the visible layer. onResume re-checks the version, either showing the
 * update layer or loading a map that was skipped; onNewIntent reloads for a new sub-region or a
 * cache clear. Position, zoom and follow state are written back to Settings, and a map tap
 * downloads details and opens MapDetailActivity.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.comscore.analytics.Census;

public class MapActivity extends ActionActivity implements MapView.EventListener
{
    // ===========================================================================
    // INTENT HELPERS
    // ===========================================================================

    public final static String EXTRA_SUB_REGION = "com.zalriria.mobile.extra.map.subRegion";
    /**
     * Read by onCreate and onNewIntent: a sub-region name, where "GPS" is handled specially, and a
     * flag passed as the second argument of mviewMap.load.
     */
    public final static String EXTRA_CLEAR_CACHE = "com.zalriria.mobile.extra.map.clearCache";

    // ===========================================================================
    // PRIVATE DATA
    // ===========================================================================

    private static boolean GmbSplashDisplayed = false;
    /**
     * Region handed to mviewMap.load; kept so onRetry reloads the same one.
     */
    private String mstrSubRegion;
    private MapView mviewMap;
    private View mviewSplash;
    private View mviewUpdateRequired;
    private View mviewError;
    private LoadingView mviewLoading;
    /**
     * True between onResume and onPause; onMapClicked drops taps while it is false.
     */
    private boolean misRunning = false;

    // ===========================================================================
    // INIT
    // ===========================================================================

    @Override
    public boolean isHomeButtonEnabled()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            ((ZalririaApplication) getApplication()).setMapActivity(this);
            Census.getInstance().notifyStart(this.getApplicationContext(), Settings.getComScoreAccountId(), Settings.getComScorePublisherSecret());
            setContentView(R.layout.activity_map);

            mviewMap = Util.getView(this, R.id.mapview);
            mviewSplash = Util.getView(this, R.id.layoutSplash);
            mviewUpdateRequired = Util.getView(this, R.id.layoutUpdateRequired);
            mviewError = Util.getView(this, R.id.layoutError);
            mstrSubRegion = getIntent().getStringExtra(EXTRA_SUB_REGION);
            // "GPS" loads the saved region with follow-user on, as the URL carries the saved state.
            if (mstrSubRegion != null && mstrSubRegion.compareToIgnoreCase("GPS") == 0)
            {
                mstrSubRegion = null;
                Settings.putFollowUser(true);
            }
            mviewLoading = Util.getView(this, R.id.imageLoading);
            mviewMap.setEventListener(this);

            // When an update is required, nothing is loaded here; onResume, which follows, shows
            // the update layer instead.
            if (!Settings.getVersionInfo().isUpdateRequired())
            {
                if (GmbSplashDisplayed)
                {
                    mviewSplash.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mviewSplash.setVisibility(View.VISIBLE);
                    GmbSplashDisplayed = true;
                }

                mviewUpdateRequired.setVisibility(View.INVISIBLE);
                mviewError.setVisibility(View.INVISIBLE);
                // The map stays hidden until onMapLoaded shows it; false here is the same argument
                // onNewIntent fills from EXTRA_CLEAR_CACHE.
                mviewMap.setVisibility(View.INVISIBLE);
                showLoadingAtCenter();

                mviewMap.load(mstrSubRegion, false);

            }

        }
        catch (Exception x)
        {
            Util.log("Exception (MapActivity.onCreate): " + x.getMessage());
        }
    }

    @Override
    protected void onResume()
    {
        try
        {

            super.onResume();
            // Paired with onPause, which turns GPS off again unless background tracking is
            // enabled.
            mviewMap.enableGps();
            getManager().invalidateOptionsMenu();
            misRunning = true;
            Settings.VersionInfo versionInfo = Settings.getVersionInfo();
            // The version is checked on every resume, not only at creation, so an update found
            // while paused blocks the map when the user returns.
            if (versionInfo.isUpdateRequired())
            {
                mviewSplash.setVisibility(View.VISIBLE);
                mviewUpdateRequired.setVisibility(View.VISIBLE);
                mviewError.setVisibility(View.INVISIBLE);
                mviewMap.setVisibility(View.INVISIBLE);
                mviewLoading.hide();

                // Fills the format with the installed version name first and the latest second.
                String strVersionInfo = String.format(getString(R.string.fmt_update_required),
                                versionInfo.getInstalledVersionName(), versionInfo.getLatestVersionName());
                ((TextView) Util.getView(this, R.id.textVersionInfo)).setText(strVersionInfo);
            }
            else if (mviewUpdateRequired.getVisibility() == View.VISIBLE)
            {
                onRetry(null);
            }
        }
        catch(Exception x)
        {
            Util.log("Exception (MapActivity.onResume): " + x.getMessage());
        }
    }

    public void onUpdateNow(View view)
    {
        Util.launchMarket(this);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        try
        {
            // The new value replaces the old one even when nothing reloads below, so a later
            // onRetry loads whatever this intent carried, or null.
            mstrSubRegion = intent.getStringExtra(EXTRA_SUB_REGION);
            boolean bClearCache = intent.getBooleanExtra(EXTRA_CLEAR_CACHE, false);

            // Nothing happens unless a cache clear is requested or a non-empty sub-region is
            // given; for example "" with no flag leaves the map as it is.
            if (bClearCache || (mstrSubRegion != null && mstrSubRegion.length() > 0))
            {
                // "GPS" only switches the loaded map to follow the user, without reloading, even
                // if a cache clear was also requested.
                if (mstrSubRegion != null && mstrSubRegion.compareToIgnoreCase("GPS") == 0)
                {
                    mstrSubRegion = null;
                    mviewMap.setFollowUser(true);
                }
                else
                {
                    mviewSplash.setVisibility(View.INVISIBLE);
                    mviewUpdateRequired.setVisibility(View.INVISIBLE);
                    mviewError.setVisibility(View.INVISIBLE);
                    // Unlike onCreate and onRetry, the current map stays visible while the new
                    // region loads.
                    mviewMap.setVisibility(View.VISIBLE);
                    showLoadingAtCenter();

                    if (mstrSubRegion != null && mstrSubRegion.length() > 0)
                    {
                        // An explicit region turns follow-user off; a cache clear alone leaves the
                        // setting as it was.
                        Settings.putFollowUser(false);
                    }

                    mviewMap.load(mstrSubRegion, bClearCache);
                }
            }
        }
        catch(Exception x)
        {
            Util.log("Exception (MapActivity.onNewIntent): " + x.getMessage());
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        misRunning = false;

        // With background tracking on, GPS keeps running while the activity is paused.
        if (!Settings.getTrackInBackground())
        {
            mviewMap.disableGps();
        }
    }

    @Override
    public void onMenuRefresh(MenuItem item)
    {
        mviewMap.refreshTrafficData();
    }

    // =========================================================================
    // MapView.EventListener
    // =========================================================================

    @Override
    public void onTrafficDataRefreshed(String strUpdateTimestamp,
                                       String strId, String strRootPath, int iMaxDataAgeMS,
                                       String strRegion, String strPath, int iCacheBuster,
                                       long lUpdateTime, int iVersion)
    {
        try
        {
            // Of the reported values only the region and the update timestamp are used here.
            getManager().onMenuRefresh(null);
            Settings.putRegion(strRegion);
            setLastUpdated(strUpdateTimestamp);
        }
        catch(Exception x)
        {
            Util.log("Exception (MapActivity.onTrafficDataRefreshed): " + x.getMessage());
        }
    }

    @Override
    public void onMapLoaded()
    {
        // The layer swap is posted with runOnUiThread, so it runs on the UI thread whichever
        // thread MapView calls from.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mviewSplash.setVisibility(View.INVISIBLE);
                    mviewUpdateRequired.setVisibility(View.INVISIBLE);
                    mviewError.setVisibility(View.INVISIBLE);
                    mviewMap.setVisibility(View.VISIBLE);
                    mviewLoading.hide();
                }
                catch (Exception x)
                {
                    Util.log("Exception (MapActivity.onMapLoaded): " + x.getMessage());
                }
            }
        });
    }

    @Override
    public void onNetworkError()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mviewSplash.setVisibility(View.INVISIBLE);
                    mviewUpdateRequired.setVisibility(View.INVISIBLE);
                    // The error layer replaces the map until onRetry starts another load.
                    mviewError.setVisibility(View.VISIBLE);
                    mviewMap.setVisibility(View.INVISIBLE);
                    mviewLoading.hide();
                }
                catch (Exception x)
                {
                    Util.log("Exception (MapActivity.onNetworkError): " + x.getMessage());
                }
            }
        });
    }

    /**
     * Takes a View it never reads, matching a layout click handler's signature; onResume calls it
     * with null.
     */
    public void onRetry(View view)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mviewSplash.setVisibility(View.INVISIBLE);
                    mviewUpdateRequired.setVisibility(View.INVISIBLE);
                    mviewError.setVisibility(View.INVISIBLE);
                    mviewMap.setVisibility(View.INVISIBLE);
                    showLoadingAtCenter();
                    // Reloads the last region set by onCreate or onNewIntent, without a cache
                    // clear.
                    mviewMap.load(mstrSubRegion, false);
                }
                catch (Exception x)
                {
                    Util.log("Exception (MapActivity.onRetry): " + x.getMessage());
                }
            }
        });
    }

    @Override
    public void onMapPositionChanged(float lat, float lon)
    {
        Settings.putMapPosition(lat, lon);
    }

    @Override
    public void onLocalAreaChanged(float lat, float lon, int iZoom, String strName, String strAdArea, String strDisplayName)
    {
        // Stores position and zoom only; the name and area arguments are not used.
        Settings.putMapPosition(lat, lon);
        Settings.putZoom(iZoom);
    }

    @Override
    public void onZoomLevelChanged(int iZoom)
    {
        Settings.putZoom(iZoom);
    }

    @Override
    public void onUserLocationChanged(float lat, float lon)
    {
    }

    @Override
    public void onMapClicked(final float lat, final float lon, int iZoom)
    {
        // Taps arriving while the activity is paused are dropped.
        if (misRunning)
        {
            // Draws the indicator at the map's last touch point rather than at the centre.
            showLoadingAtCursor();
            // Final so the downloader callback can pass it on as EXTRA_REFRESH_URL, letting the
            // detail screen download the same location again.
            final String url = Settings.getMapDetailsUrl(lat, lon, iZoom);


            new HttpTextDownloader()
            {

                @Override
                protected void onPostExecute(final String json)
                {
                    try
                    {

                        // The indicator is hidden first, so it goes away on every path below.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                mviewLoading.hide();
                            }
                        });


                        // A null or whitespace-only reply counts as no answer and gets the
                        // network-error toast.
                        if (json != null && json.trim().length() != 0)
                        {
                            // A reply that holds no details gets its own toast instead of opening
                            // an empty detail screen.
                            if (MapDetails.isEmpty(json))
                            {
                                Util.toast(MapActivity.this, R.string.no_map_details_found);
                            }
                            else
                            {
                                Intent intent = new Intent(MapActivity.this, MapDetailActivity.class);
                                intent.putExtra(MapDetailActivity.EXTRA_JSON, json);
                                intent.putExtra(MapDetailActivity.EXTRA_LAT, lat);
                                intent.putExtra(MapDetailActivity.EXTRA_LON, lon);
                                intent.putExtra(MapDetailActivity.EXTRA_REFRESH_URL, url);
                                // If a MapDetailActivity is already in the task, the activities
                                // above it are closed.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                        else
                        {
                            Util.toast(MapActivity.this, R.string.msg_network_error);
                        }
                    }
                    catch (Exception x)
                    {
                        Util.log("Exception (MapActivity.onMapClicked.onPostExecute): " + x.getMessage());
                        // A body that does not parse fails as no answer does.
                        Util.toast(MapActivity.this, R.string.msg_network_error);
                    }
                }
            }.execute(url);

        }
    }

    @Override
    public void onFollowUserChanged(boolean bFollow)
    {
        Settings.putFollowUser(bFollow);
    }

    @Override
    public void onChangeRegion()
    {
        // A region change asked for by the map goes through the same handler as the change-city
        // menu item.
        onMenuChangeCity(null);
    }

    /**
     * Posted to the UI thread so onCreate, onNewIntent and onRetry can all call it.
     */
    private void showLoadingAtCenter()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mviewLoading.show();
            }
        });
    }

    /**
     * Places the indicator at the map's recorded touch coordinates, read when the posted task
     * runs.
     */
    private void showLoadingAtCursor()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mviewLoading.show(mviewMap.getTouchX(), mviewMap.getTouchY());
            }
        });
    }

    public MapView getMapView()
    {
        // Returns the view bound in onCreate, or null before that.
        return mviewMap;
    }

}
