/*
 * Shows a pinned-header list of cities, grouped into sections, and opens the map for the city the
 * user taps. The city list is downloaded as JSON, parsed by Gson into RawLocations, and flattened
 * into a List of Header and Location rows, with an optional trailing AdSpacer. That list is kept
 * in a static field, so later instances of the activity reuse it without downloading again. While
 * a download runs the loading spinner is shown, and an empty or unparseable result shows the error
 * layout instead.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Vector;

public class ChangeCityActivity extends ActionListActivity {

	private VectorAdapter mAdapter;
	private View mviewError;
	private LoadingView mviewLoading;
	/**
	 * Shared by every instance of the activity and only replaced by a new download, so a non-empty
	 * list here skips the network in onCreate.
	 */
	private static List sglistLocations;

	@Override
	public boolean isMenuEnabled() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_change_city);

			mviewError = Util.getView(this, R.id.layoutError);

			mviewLoading = Util.getView(this, R.id.imgLoading);

			// An empty cached list counts as missing, so a previous failed download is tried again
			// rather than shown as an empty list.
			if (null == sglistLocations || sglistLocations.isEmpty()) {
				downloadList();
			} else {
				mviewError.setVisibility(View.INVISIBLE);
				mviewLoading.hide();

				// The 3 matches the three row view types the items return: Header 0, Location 1
				// and AdSpacer 2.
				mAdapter = new VectorAdapter((PinnedHeaderListView)getListView(),
						sglistLocations, 3,
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				setListAdapter(mAdapter);
			}

		} catch (Exception oException) {
			Util.log("Exception (ChangeCityActivity.onCreate): " + oException.getMessage());
		}

	}

	/**
	 * Hides the error, starts the spinner and fetches the list in the background, then swaps in a
	 * new adapter on success. onCreate and onRetry both go through this method.
	 */
	private void downloadList() {
		mviewError.setVisibility(View.INVISIBLE);
		mviewLoading.show();
		HttpTextDownloader downloader=new HttpTextDownloader() {
			protected void onPostExecute(final String strContents) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							mviewLoading.hide();

							// Blank content, which is what HttpTextDownloader returns on any
							// failure, yields an empty list and so the error layout below.
							sglistLocations = new List(strContents);

							if (sglistLocations.isEmpty()) {
								mviewError.setVisibility(View.VISIBLE);
							} else {
								mAdapter = new VectorAdapter((PinnedHeaderListView)getListView(),
										sglistLocations, 3,
										(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
								setListAdapter(mAdapter);
							}
						} catch (Exception oException) {
							Util.log("Exception (ChangeCityActivity.downloadList): " + oException.getMessage());
							// Content that does not parse is shown as a failed download.
							mviewError.setVisibility(View.VISIBLE);
						}

					}
				});
			}
		};
		downloader.execute(Settings.getLocationsUrl());
	}

	public void onRetry(View view) {
		try {
			downloadList();
		} catch (Exception oException) {
			Util.log("Exception (ChangeCityActivity.onRetry): " + oException.getMessage());
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int iPosition, long lID) {
		try {
			super.onListItemClick(listView, view, iPosition, lID);
			// The position indexes the adapter's flat item list. Only Location overrides onClick,
			// and Header and AdSpacer report isEnabled false.
			mAdapter.getItems().get(iPosition).onClick(this);
		} catch (Exception oException) {
			Util.log("Exception (ChangeCityActivity.onListItemClick): " + oException.getMessage());
		}
	}

	/**
	 * Non-clickable blank row added after the cities when ads are on. A recycled view is returned
	 * unchanged, since the row has no content to bind.
	 */
	public static class AdSpacer extends VectorAdapterItem {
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
			return 2;
		}
	}

	static class Header extends VectorAdapterItem {
		private String mstrName;

		Header(String strName) {
			mstrName = strName;
		}

		public View getView(LayoutInflater oLayoutInflater, View view, ViewGroup viewGroup) {
			if (null == view) {
				view = oLayoutInflater.inflate(R.layout.section_header, viewGroup, false);
				// The tag caches the row's TextView, so recycled rows skip the view lookup.
				view.setTag(Util.getView(view, R.id.textSectionHeader));
			}
			TextView textName = (TextView)view.getTag();
			textName.setText(mstrName);

			return view;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public boolean isHeader() {
			return true;
		}

		@Override
		public int getViewType() {
			return 0;
		}
	}

	/**
	 * Flattens the parsed sections in order into header and location rows. Blank content or a null
	 * sections array leaves the list empty.
	 */
	static class List extends Vector<VectorAdapterItem> {
		private static final long serialVersionUID = 1L;

		public List(String strContents) {
			if (null != strContents && strContents.trim().length() > 0) {
				Gson oGson = new Gson();
				RawLocations raw = oGson.fromJson(strContents, RawLocations.class);

				if (null != raw.sections) {
					// Reserves room for one row per section and per location, plus one for the ad
					// spacer; for example, 2 sections with 3 and 4 locations give 2 + 7 + 1 = 10.
					ensureCapacity(raw.getCount() + 1);
					for (RawLocations.Section section: raw.sections) {
						// A section with a null or empty name gets no header, and its locations
						// simply follow the previous section.
						if (null != section.name && section.name.length() > 0) {
							add(new Header(section.name));
						}

						if (null != section.locations) {
							for (RawLocations.Section.Location location: section.locations) {
								add(new Location(location.displayName, location.subRegion));
							}
						}
					}

					if (Settings.showAds()) {
						add(new AdSpacer());
					}
				}
			}
		}
	}

	/**
	 * Clickable row showing the display name; the sub-region is only carried to the map screen.
	 */
	static class Location extends VectorAdapterItem {
		private String mstrDisplayName;
		private String mstrSubRegion;

		Location(String strDisplayName, String strSubRegion) {
			mstrDisplayName = strDisplayName;
			mstrSubRegion = strSubRegion;
		}

		public View getView(LayoutInflater oLayoutInflater, View view, ViewGroup viewGroup) {
			if (null == view) {
				view = oLayoutInflater.inflate(R.layout.list_row_text, viewGroup, false);
				view.setTag(Util.getView(view, R.id.text));
			}
			TextView textText = (TextView)view.getTag();
			textText.setText(mstrDisplayName);

			return view;
		}

		@Override
		public int getViewType() {
			return 1;
		}

		@Override
		public void onClick(Context oContext) {
			Intent intent = new Intent(oContext, MapActivity.class);
			intent.putExtra("com.zalriria.mobile.extra.map.subRegion", mstrSubRegion);
			// Opens the map for the chosen sub-region. CLEAR_TOP drops activities stacked above an
			// existing map, and finish closes the picker that was clicked, which may not be the
			// one that built the cached list.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			oContext.startActivity(intent);
			((Activity) oContext).finish();
		}
	}

    /**
     * Gson target whose field names are the JSON keys: sections, each with a name and locations,
     * and each location with displayName and subRegion.
     */
    private class RawLocations {
    	private Section[] sections;

    	/**
    	 * Counts sections plus all their locations, which is the most rows the parsed data can
    	 * produce before the ad spacer.
    	 */
    	int getCount() {
    		int iCount;

    		if (null == sections) {
    			iCount = 0;
    		} else {
    			iCount = sections.length;
    			for (Section section: sections) {
    				if (null != section.locations) {
    					iCount += section.locations.length;
    				}
    			}
    		}

    		return iCount;
    	}

    	public void Dump() {
    		for (Section section: sections) {
    			section.Dump();
    		}
    	}

    	private class Section {
        	public Location[]	locations;
        	public String		name;

        	public void Dump() {
        		Util.log(name.length() <= 0 ? "***** No Name *****" : name);
        		for (Location location: locations) {
        			location.Dump();
        		}
        	}

        	public class Location {
        		String displayName;
        		String subRegion;

        		public void Dump() {
        			Util.log("   " + displayName + " - " + subRegion);
        		}
        	}
        }
    }
}
