/*
 * Shows the details of one tapped map location as a list. onCreate builds a MapDetails from the
 * JSON and coordinates sent by MapActivity and has it build the adapter for a pinned-header list.
 * onRefresh downloads the stored URL again, passes the reply to mDetails.refresh, tells the
 * adapter its data changed and then resets the last-updated label. A list tap is passed on to the
 * MapDetails item at that position.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class MapDetailActivity extends ActionListActivity
{
    /**
     * Keys for the extras MapActivity sets; a missing latitude or longitude reads as 0.
     */
    public final static String EXTRA_JSON = "com.zalriria.mobile.extra.mapDetail_json";
    public final static String EXTRA_LAT = "com.zalriria.mobile.extra.mapDetail_lat";
    public final static String EXTRA_LON = "com.zalriria.mobile.extra.mapDetail_lon";
    public final static String EXTRA_REFRESH_URL = "com.zalriria.mobile.extra.mapDsetail_refreshUrl";

    private String murlRefresh;
    private MapDetails mDetails;
    private VectorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_map_detail);

            Intent intent = getIntent();
            murlRefresh = Util.getStringExtra(intent, EXTRA_REFRESH_URL);

            mDetails = new MapDetails(
                    this,
                    intent.getFloatExtra(EXTRA_LAT, 0),
                    intent.getFloatExtra(EXTRA_LON, 0),
                    Util.getStringExtra(getIntent(), EXTRA_JSON)
            );

            setLastUpdated(mDetails.getLastUpdated());
            // The list view is cast to PinnedHeaderListView; if the cast or the build throws, the
            // catch below only logs it and the list is left without an adapter.
            setListAdapter(mAdapter = mDetails.buildAdapter((PinnedHeaderListView)getListView()));
        }
        catch (Exception x)
        {
            Util.log("Exception (MapDetailActivity.onCreate): " + x.getMessage());
        }
    }

    @Override
    public void onRefresh()
    {
        // The label shows "refreshing" until the end of onPostExecute.
        setLastUpdatedToRefreshing();

        new HttpTextDownloader()
        {
            @Override
            protected void onPostExecute(final String json)
            {
                try
                {
                    if (json != null && json.trim().length() != 0)
                    {
                        // The data is updated before the adapter is notified, and the notify call
                        // is posted to the UI thread.
                        mDetails.refresh(json);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else
                    {
                        Util.toast(MapDetailActivity.this, R.string.msg_network_error);
                    }
                }
                catch (Exception x)
                {
                    Util.log("Exception (MapDetailActivity.onMenuRefresh.onPostExecute): " + x.getMessage());
                    // A body that does not parse fails as a failed download does.
                    Util.toast(MapDetailActivity.this, R.string.msg_network_error);
                }

                // Runs after success or failure, so the "refreshing" label is always replaced, also
                // when onCreate failed and left no details.
                setLastUpdated((mDetails == null) ? null : mDetails.getLastUpdated());
            }
        }.execute(murlRefresh);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            super.onListItemClick(l, v, position, id);
            // The list position is used directly as the index into mDetails; any exception, such
            // as mDetails being null after a failed onCreate, is only logged.
            mDetails.get(position).onClick(this);
        }
        catch(Exception x)
        {
            Util.log("Exception (MapDetailActivity.onListItemClick): " + x.getMessage());
        }
    }
}
