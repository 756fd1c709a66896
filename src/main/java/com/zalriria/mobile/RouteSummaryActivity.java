/*
 * Shows one route's summary: the route id and name come from the intent extras, and the rows come
 * from a JSON download parsed by RouteSummary. onCreate passes the id and name to mSummary, builds
 * the refresh URL once, sets the adapter, shows the loading indicator and calls onRefresh. Each
 * refresh downloads from that URL and handles the result on the UI thread: it hides the loading
 * indicator, rebuilds mSummary and notifies the adapter, then updates the last-updated label.
 * Failures give a toast once data has been loaded, and the error layout before that.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class RouteSummaryActivity extends ActionListActivity
{
    /**
     * Callers set these extras. A missing id reads as 0, and a missing name gives a null header.
     */
    public static final String EXTRA_ROUTE_ID = "com.zalriria.mobile.extra.route_id";
    public static final String EXTRA_ROUTE_NAME = "com.zalriria.mobile.extra.route_name";

    /**
     * Set after the first successful refresh and never cleared; it chooses between the toast and
     * the error layout on failure.
     */
    private boolean mbDataLoaded = false;
    private RouteSummary mSummary = new RouteSummary(this);
    private VectorAdapter mAdapter;
    private LoadingView mviewLoading;
    private View mviewError;
    /**
     * Built once in onCreate from the route id and reused by every refresh.
     */
    private String murlRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_route_summary);

            mviewLoading = Util.getView(this, R.id.imgLoading);
            mviewError = Util.getView(this, R.id.layoutError);

            Intent intent = getIntent();
            String strRouteName = intent.getStringExtra(EXTRA_ROUTE_NAME);
            int idRoute = intent.getIntExtra(EXTRA_ROUTE_ID, 0);

            // Set before any refresh, because the header copies the name when refresh builds it
            // and segment clicks read the id.
            mSummary.setRouteId(idRoute);
            mSummary.setRouteName(strRouteName);
            murlRefresh = Settings.getRouteSummaryUrl(idRoute);
            
            // Needs the layout's list to be a PinnedHeaderListView; a failed cast is caught and
            // logged below.
            setListAdapter(mAdapter = mSummary.buildAdapter((PinnedHeaderListView)getListView()));
            
			// onRefresh does not show the loading indicator, so it is shown here first.
			mviewLoading.show();
			onRefresh();
        }
        catch (Exception x)
        {
            Util.log("Exception (RouteSummaryActivity.onCreate): " + x.getMessage());
        }
    }

    @Override
    public void onRefresh()
    {
    	// Only the error view is reset, because this screen has no empty-state view. A route with
    	// no segments still shows its header.
    	mviewError.setVisibility(View.INVISIBLE);
        setLastUpdatedToRefreshing();

        new HttpTextDownloader()
        {
            @Override
            protected void onPostExecute(final String json)
            {
                // Posted so that all view changes run on the UI thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            mviewLoading.hide();

                            // A null or whitespace-only body counts as a failed download.
                            boolean bSuccessful = (json != null && json.trim().length() > 0);
                            if (bSuccessful)
                            {
                                // A parse failure throws before mbDataLoaded is set and goes to
                                // the catch; refresh parses before clearing, so the old rows stay.
                                mSummary.refresh(json);
                                mbDataLoaded = true;
                                mAdapter.notifyDataSetChanged();
                            }
                            else if (mbDataLoaded)
                            {
                                Util.toast(RouteSummaryActivity.this, R.string.msg_network_error);
                            }
                            else
    		                {
                            	mviewError.setVisibility(View.VISIBLE);
    		                }
                        }
                        catch (Exception x)
                        {
                            Util.log("Exception (RouteSummaryActivity.onRefresh.onPostExecute.run): " + x.getMessage());
                            // A body that does not parse fails as a failed download does.
                            if (mbDataLoaded)
                            {
                                Util.toast(RouteSummaryActivity.this, R.string.msg_network_error);
                            }
                            else
                            {
                                mviewError.setVisibility(View.VISIBLE);
                            }
                        }

                        // After a failure this keeps showing the previous time, or the refresh
                        // prompt if no parse has set one yet.
                        if (mSummary.getLastUpdated() == null)
                        {
                            setLastUpdatedToRefresh();
                        }
                        else
                        {
                            setLastUpdated(mSummary.getLastUpdated());
                        }
                    }
                });
            }
        }.execute(murlRefresh);
    }

    /**
     * The same as a refresh, but with the loading indicator shown first.
     */
    public void onRetry(View view)
    {
        try
        {
			mviewLoading.show();
			onRefresh();
        }
        catch (Exception x)
        {
            Util.log("Exception (RouteSummaryActivity.onRetry): " + x.getMessage());
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            super.onListItemClick(l, v, position, id);
            // The position indexes mSummary directly. Only Segment rows define onClick here; the
            // header and spacer report isEnabled false.
            mSummary.get(position).onClick(this);
        }
        catch (Exception x)
        {
            Util.log("Exception (RouteSummaryActivity.onListItemClick): " + x.getMessage());
        }
    }
}
