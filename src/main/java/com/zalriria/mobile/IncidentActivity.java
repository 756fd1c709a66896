/*
 * Shows the details of one traffic incident: the header comes from the intent extras and the
 * detail rows are downloaded as JSON. onCreate fills the header views, attaches an adapter to a
 * list that starts empty, and calls onRefresh. onRefresh downloads the details and hands the text
 * to List.refresh on the UI thread, and the adapter is told of a change only when refresh reports
 * one. The last-updated label then shows the time from the download, or the occurrence time from
 * the intent until a download has supplied one.
 */
package com.zalriria.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Vector;

public class IncidentActivity extends ActionListActivity {

	private String mstrTimeOccurred;
	private String mstrUrl;
	private VectorAdapter mAdapter;
	/**
	 * Built once and kept as the adapter's backing list; refresh edits it in place, so the adapter
	 * never has to be replaced.
	 */
	private List mlist = new List();

	public static final String EXTRA_ID = "com.zalriria.mobile.extra.incident_id";
	public static final String EXTRA_LOCATION =  "com.zalriria.mobile.extra.incident_location";
	public static final String EXTRA_NAME =  "com.zalriria.mobile.extra.incident_name";
	public static final String EXTRA_SEVERITY = "com.zalriria.mobile.extra.incident_severity";
	public static final String EXTRA_TIME =  "com.zalriria.mobile.extra.incident_time";
	private LoadingView mviewLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_incident);

			Intent intent = getIntent();
			mstrTimeOccurred = Util.getStringExtra(intent, EXTRA_TIME);

			mviewLoading = Util.getView(this, R.id.imgLoading);

			// A missing id extra falls back to 0, which still builds a URL and starts a download.
			mstrUrl = Settings.getIncidentDetailsUrl(intent.getIntExtra(EXTRA_ID, 0));

			ImageView imageIcon = Util.getView(this, R.id.imageIcon);
			imageIcon.setImageResource(Util.getIncidentIcon(intent.getIntExtra(EXTRA_SEVERITY, 0)));
			TextView textName = Util.getView(this, R.id.textIncidentName);
			textName.setText(Util.getStringExtra(intent, EXTRA_NAME));
			TextView textLocation = Util.getView(this, R.id.textIncidentLocation);
			textLocation.setText(Util.getStringExtra(intent, EXTRA_LOCATION));
			TextView textTime = Util.getView(this, R.id.textIncidentTime);
			textTime.setText(getString(R.string.incident_time_prefix) + mstrTimeOccurred);
			Util.getView(this, R.id.imgNext).setVisibility(View.GONE);

			// The 2 matches the two row view types used here: Detail 0 and AdSpacer 1.
			mAdapter = new VectorAdapter((PinnedHeaderListView)getListView(),
					mlist, 2,
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			setListAdapter(mAdapter);

			onRefresh();

		} catch (Exception oException) {
			Util.log("Exception (IncidentActivity.onCreate): " + oException.getMessage());
		}
	}

	@Override
	public void onRefresh() {
		setLastUpdatedToRefreshing();
		mviewLoading.show();
		HttpTextDownloader downloader=new HttpTextDownloader() {
			protected void onPostExecute(final String strContents) {
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							mviewLoading.hide();
							// Only a true result rebuilds the rows shown; a false result means the
							// existing rows were kept.
							if (mlist.refresh(strContents)) {
								mAdapter.notifyDataSetChanged();
						    }
							// Set after refresh, so it shows this download's time; until a download
							// gives one, the occurrence time from the intent.
							setLastUpdated(mlist.getTime() == null ? mstrTimeOccurred : mlist.getTime());
						}
					});
				} catch (Exception oException) {
					Util.log("Exception (IncidentActivity.onPostExecute): " + oException.getMessage());
				}
			}
		};
		downloader.execute(mstrUrl);
	}

	/**
	 * Blank, non-clickable row appended after the details when ads are on. A recycled view is
	 * returned unchanged.
	 */
	public class AdSpacer extends VectorAdapterItem {
		@Override
		public View getView(LayoutInflater oLayoutInflater, View view, ViewGroup viewGroup) {
	        if (null == view) {
	            view = oLayoutInflater.inflate(R.layout.detail_row_ad_spacer, viewGroup, false);
	        }
			return view;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}
		
		@Override
		public int getViewType() {
			return 1;
		}
	}
	
	/**
	 * Non-clickable text row; a null message is stored as an empty string so binding never sets
	 * null text.
	 */
	class Detail extends VectorAdapterItem {
		private String mstrMsg;

		Detail(String strMsg) {
			mstrMsg = (null == strMsg)? "" : strMsg;
		}

		@Override
		public View getView(LayoutInflater oLayoutInflater, View view, ViewGroup viewGroup) {
			if (null == view) {
				view = oLayoutInflater.inflate(R.layout.list_row_text, viewGroup, false);
				view.setTag(Util.getView(view, R.id.text));
			}
			final TextView textMsg = (TextView)view.getTag();
			textMsg.setText(mstrMsg);

			return view;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}
		
		@Override
		public int getViewType() {
			return 0;
		}
	}

	class List extends Vector<VectorAdapterItem> {
		private static final long serialVersionUID = 1L;
		private String mstrTime;

		// Returns false when nothing new arrived and the list already has content.
		public boolean refresh(String strContents) {
			// With no new data, a list that already has rows is kept. For example, a first failed
			// download leaves the single no_info row, and a second failed download returns false
			// and keeps that row.
			if (null == strContents) {
				if (!isEmpty()) {
					return false;
				}
			} else {
				Gson oGson = new Gson();
				Raw raw = oGson.fromJson(strContents, Raw.class);
				
				if (null == raw) {
					if (!isEmpty()) {
						return false;
					}
				} else {
					// The time is stored even when items is empty and false is returned, so the
					// last-updated label can move forward while the rows stay.
					mstrTime = raw.time;
					if (null != raw.items && raw.items.length > 0) {
						// New items replace all the old rows, including any earlier no_info row
						// and ad spacer.
						clear();
						ensureCapacity(1 + raw.items.length);
						for (Raw.Item item: raw.items) {
							add(new Detail(item.detail));
						}
					} else {
						if (!isEmpty()) {
							return false;
						}
					}
				}
			}

			// An empty list at this point gets one placeholder row, so the screen never shows an
			// empty list after a refresh.
			if (isEmpty()) {
				ensureCapacity(2);
				add(new Detail(getString(R.string.no_info)));
			}
			if (Settings.showAds()) {
				add(new AdSpacer());
			}

			return true;
		}
		
		public String getTime() {
			return mstrTime;
		}
	}

	/**
	 * Gson target whose field names are the JSON keys: a top-level time and items, each with
	 * detail and time. Only detail is turned into rows.
	 */
	private class Raw {
		public Item[] 	items;
		public String	time;

		public void Dump() {
			Util.log("Time: " + time);
			for (Item item: items) {
				Util.log("   " + item.time + " - " + item.detail);
			}
		}

		class Item {
			String detail;
			String time;

			@Override
			public String toString() {
				return detail;
			}
		}
	}
}
