/*
 * Downloads the route list as JSON and shows it in a pinned-header list whose adapter is built
 * from mList. onCreate sets up the views and adapter, shows the loading indicator and calls
 * onRefresh. onRefresh starts an HttpTextDownloader and handles the result on the UI thread: it
 * hides the loading indicator, refreshes mList and notifies the adapter, then updates the
 * last-updated label. mbDataLoaded decides how a failure is shown: a toast once data has been
 * loaded, otherwise the full error layout.
 */
package com.zalriria.mobile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * An activity representing a list of Routes. Touching an item lets the item
 * handle the click itself.
 */
public class RouteListActivity extends ActionListActivity
{
    /**
     * Set after the first successful refresh and never cleared, so later failures keep the old
     * rows on screen and only show a toast.
     */
    private boolean mbDataLoaded = false;
    /**
     * Built when the field is set up, so it exists before onCreate builds the adapter from it.
     */
    private RouteList mList = new RouteList(this);
    private VectorAdapter mAdapter;
    private LoadingView mviewLoading;
    private View mviewNoRoutes;
    private View mviewError;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // The view lookups below need this layout in place first.
            setContentView(R.layout.activity_route_list);

            mviewLoading = Util.getView(this, R.id.imgLoading);
            mviewNoRoutes = Util.getView(this, R.id.textNoRoutes);
            mviewError = Util.getView(this, R.id.layoutError);

            // Needs the layout's list to be a PinnedHeaderListView; otherwise the cast throws, the
            // catch below logs it, and no adapter is set. The adapter is kept so onRefresh can
            // notify it.
            setListAdapter(mAdapter = mList.buildAdapter((PinnedHeaderListView)getListView()));

			// onRefresh does not show the loading indicator itself, so callers that want it show
			// it first; the download callback hides it.
			mviewLoading.show();
			onRefresh();
        }
        catch (Exception x)
        {
            // Setup errors are only logged, and the activity stays open in whatever state it
            // reached.
            Util.log("Exception (RouteListActivity.onCreate): " + x.getMessage());
        }
    }

    @Override
    public void onRefresh()
    {
        // Both status views are cleared at the start, so each refresh decides again which one to
        // show.
        mviewError.setVisibility(View.INVISIBLE);
        mviewNoRoutes.setVisibility(View.INVISIBLE);
        setLastUpdatedToRefreshing();

        new HttpTextDownloader()
        {
            @Override
            protected void onPostExecute(final String json)
            {
                // The handling is posted with runOnUiThread so that every view change runs on the
                // UI thread.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            mviewLoading.hide();

                            // A null or whitespace-only body counts as a failure; for example, "
                            // " trims to length 0.
                            boolean bSuccessful = (json != null && json.trim().length() > 0);
                            if (bSuccessful)
                            {
                                // If this throws, mbDataLoaded and the adapter notification are
                                // skipped and control goes to the catch.
                                mList.refresh(json);
                                mbDataLoaded = true;
                                mAdapter.notifyDataSetChanged();

                                // The no-routes text shows only after a successful refresh that
                                // leaves the list empty.
                                mviewNoRoutes.setVisibility((mList.size() > 0) ? View.INVISIBLE : View.VISIBLE);
                            }
                            else if (mbDataLoaded)
                            {
                                Util.toast(RouteListActivity.this, R.string.msg_network_error);
                            }
                            else
                            {
                                mviewError.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (Exception x)
                        {
                            Util.log("Exception (RouteListActivity.onRefresh.onPostExecute.run): " + x.getMessage());
                            // A body that does not parse fails as a failed download does.
                            if (mbDataLoaded)
                            {
                                Util.toast(RouteListActivity.this, R.string.msg_network_error);
                            }
                            else
                            {
                                mviewError.setVisibility(View.VISIBLE);
                            }
                        }

                        // Runs after both success and failure. If mList reports no time, the label
                        // falls back to its refresh prompt; after a failed refresh, any earlier
                        // time is shown again.
                        if (mList.getLastUpdated() == null)
                        {
                            setLastUpdatedToRefresh();
                        }
                        else
                        {
                            setLastUpdated(mList.getLastUpdated());
                        }
                    }
                });
            }
        }.execute(Settings.getRoutesUrl());
    }

    /**
     * Does what a refresh does, but shows the loading indicator first, because onRefresh does not.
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
            Util.log("Exception (RouteListActivity.onRetry): " + x.getMessage());
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            super.onListItemClick(l, v, position, id);
            // The clicked position indexes mList directly, and the item handles the click with
            // this activity as its context.
            mList.get(position).onClick(this);
        }
        catch (Exception x)
        {
            Util.log("Exception (RouteListActivity.onListItemClick): " + x.getMessage());
        }
    }
}
