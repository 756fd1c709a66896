/*
 * Shows one road's rows in a list with pinned headers, filled from JSON fetched from the URL in
 * the launching intent. onCreate reads the intent extras, builds the adapter over the RoadDetails
 * rows and starts the first download. onRefresh and onRetry fetch again, and each result is parsed
 * into mDetails on the UI thread before the adapter is told to redraw. mbDataLoaded decides
 * whether a later failure shows only a toast or the full error layout.
 */
package com.zalriria.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class RoadActivity extends ActionListActivity {
	private RoadDetails mDetails;
	private VectorAdapter mAdapter;
	private LoadingView mviewLoading;
	private View mviewError;
	private String murlRefresh;
	/**
	 * Set after the first successful parse and never cleared, so once rows exist a failed refresh
	 * keeps them and only shows a toast.
	 */
	private boolean mbDataLoaded = false;

	public static final String 
		EXTRA_REFRESH_URL = "com.zalriria.mobile.extra.refresh_url",
		EXTRA_TITLE = "com.zalriria.mobile.extra.title",
		EXTRA_SECTION = "com.zalriria.mobile.extra.section";
	
	public RoadActivity() {
		// The RoadDetails constructor only stores this activity; the adapter needs the inflater
		// service, so buildAdapter waits until onCreate.
		mDetails = new RoadDetails(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_road);
			mviewLoading = Util.getView(this, R.id.imgLoading);
			mviewError = Util.getView(this, R.id.layoutError);
			
			Intent intent = getIntent();
			murlRefresh = intent.getStringExtra(EXTRA_REFRESH_URL);
			String strTitle = intent.getStringExtra(EXTRA_TITLE);
			// A null section leaves the opening row to the server's indices.
			mDetails.setSection(intent.getStringExtra(EXTRA_SECTION));
			
			if (strTitle == null)
				Util.getView(this, R.id.layoutTitle).setVisibility(View.GONE);
			else
				((TextView) Util.getView(this, R.id.textTitle)).setText(strTitle);
			
			setListAdapter(mAdapter = mDetails.buildAdapter((PinnedHeaderListView) getListView()));
			mviewLoading.show();
			onRefresh();
		} catch (Exception x)
			{ Util.log("Exception (RoadActivity.onCreate): " + x.getMessage()); }
	}
	
	@Override
	public void onRefresh() {
		mviewError.setVisibility(View.INVISIBLE);
		setLastUpdatedToRefreshing();
		new HttpTextDownloader() {
			@Override
			protected void onPostExecute(final String json) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mviewLoading.hide();
							boolean bSuccessful = (json != null) && (json.trim().length() > 0);
							// This is read before refresh so that only the first load jumps the
							// list to the near row, e.g. row 5, rather than moving the user's
							// scroll on every refresh.
							boolean bWasEmpty = mDetails.isEmpty();
							if (bSuccessful) { 
								mDetails.refresh(json);
								mbDataLoaded = true;
								mAdapter.notifyDataSetChanged();
								if (bWasEmpty)
									setSelection(mDetails.getNearIndex());
							} else if (mbDataLoaded)
								Util.toast(RoadActivity.this, R.string.msg_network_error);
							else
								mviewError.setVisibility(View.VISIBLE);
						} catch (Exception x) {
							Util.log("Exception (RoadActivity.onRefresh.onPostExecute.run): "
								+ x.getMessage());
							// A body that does not parse fails as a failed download does.
							if (mbDataLoaded)
								Util.toast(RoadActivity.this, R.string.msg_network_error);
							else
								mviewError.setVisibility(View.VISIBLE); }
						// This runs after both success and failure, so the refreshing label is
						// replaced by either the parsed time or the plain refresh label.
						if (mDetails.getLastUpdated() == null)
							setLastUpdatedToRefresh();
						else
							setLastUpdated(mDetails.getLastUpdated());
					}
				});
			}
		}.execute(murlRefresh);
	}
	
	/** event handler, called when 'retry/refresh' button is pressed */	
	public void onRetry(View view) {
		try {
			mviewLoading.show();
			onRefresh();
		} catch (Exception x)
			{ Util.log("Exception (RoadActivity.onRetry): " + x.getMessage()); }
	}
	
	/** event handler, called when a 
		{@link android.widget.ListView list item} is clicked */
	@Override
	protected void onListItemClick(ListView l, View v, int iPosition, long lId) {
		try {
			super.onListItemClick(l, v, iPosition, lId);
			// The click position indexes mDetails directly, so rows must stay in the order the
			// adapter shows them.
			mDetails.get(iPosition).onClick(this);
		} catch (Exception x)
			{ Util.log("Exception (RoadActivity.onListItemClick): " + x.getMessage()); }
	}
}
