/*
 * Holds one route's summary as the data for a list adapter: a header with the route name, one row
 * per road segment, and an optional ad spacer. refresh parses the JSON with Gson into Raw and
 * rebuilds every item. Each item returns its own row view, view type and enabled state for
 * VectorAdapter. The route id and name must be set before refresh, because the header copies the
 * name when it is built; segment clicks read both values when the click happens.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Vector;

/**
 * The vector is the adapter's data, so list positions are indexes into it: the header at 0, then
 * the segments, then the spacer if there is one.
 */
public class RouteSummary extends Vector<VectorAdapterItem>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Taken from the JSON's time field on each successful parse. It is null before the first
	 * refresh or when the JSON has no time.
	 */
	private String mstrLastUpdated;
	private Activity mActivity;
	private int midRoute;
	private String mstrRouteName;
	
	RouteSummary(Activity activity)
	{
		// Used for the inflater service and for string resources.
		mActivity = activity;
	}



	public VectorAdapter buildAdapter(PinnedHeaderListView viewList)
	{
		// NumViewTypes tells the adapter how many row kinds exist; each item's getViewType returns
		// one of the constants below it.
		return new VectorAdapter(viewList, this, NumViewTypes, (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}
	
	public void setRouteId(int idRoute)
	{
		midRoute = idRoute;
	}

	public void setRouteName(String strRouteName)
	{
		mstrRouteName = strRouteName;
	}

	public String getLastUpdated()
	{
		return mstrLastUpdated;
	}
	
	public void refresh(String json)
	{
		// Parsed before clearing, so if the JSON fails to parse the list and the last-updated
		// time keep their old values.
		Raw raw = buildRaw(json);
		this.clear();
		
		// Gson leaves this null if the key is missing, so the activity then shows its refresh
		// prompt.
		mstrLastUpdated = raw.time;

		// Room for the header, the segments and a possible ad spacer
		ensureCapacity(raw.segments.length + 1 + 1);
		
		add(new Header(mstrRouteName));
		
		for (Raw.Segment segment : raw.segments)
			add(new Segment(segment));
		
		// size() is at least 1 here because the header was just added, so the spacer depends only
		// on Settings.showAds().
		if (this.size() > 0 && Settings.showAds())
			add(new AdSpacer());
	}

	static Raw buildRaw(String json)
	{
		Gson gson = new Gson();
		// Gson fills Raw by matching JSON keys to its field names: time, segments, and index,
		// roadName and so on for each segment. Keys that are missing keep their default values.
		return gson.fromJson(json, Raw.class);
	}
	
	public class AdSpacer extends VectorAdapterItem
	{
		@Override
		public View getView(LayoutInflater inflater, View row, ViewGroup parent)
		{
			// A recycled row is returned unchanged, because the spacer has no content to bind.
			return (row == null) ? inflater.inflate(R.layout.detail_row_ad_spacer, parent, false) : row;
		}

		@Override
		public boolean isEnabled()
		{
			// Disabled, so the list does not treat the spacer as clickable.
			return false;
		}

		@Override
		public int getViewType()
		{
			return ViewTypeAdSpacer;
		}
	}

	private class Header extends VectorAdapterItem
	{
		private String mstrName;
		
		Header(String strName) { mstrName = strName; }
		
		@Override
	    public View getView(LayoutInflater inflater, View row, ViewGroup parent)
		{
			if (row == null)
			{
				row = inflater.inflate(R.layout.section_header, parent, false);
				// The TextView is cached in the tag, so recycled rows skip the lookup and only
				// reset the text.
				row.setTag(Util.getView(row, R.id.textSectionHeader));
			}

			((TextView)row.getTag()).setText(mstrName);
			return row;
		}

	    @Override
	    public int getViewType()		{ return ViewTypeHeader; }
	    @Override
	    public boolean isEnabled() 		{ return false; }
	    @Override
	    public boolean isHeader()		{ return true; }
	}

	/**
	 * Has the same shape as the JSON body, for Gson to fill.
	 */
	private class Raw
	{
		class Segment
		{
			int index;
			String roadName;
			String time;
			float length;
			float speed;
			float speedLimit;
			String ramps;
			
			public void Dump()
			{
				Util.log("   Index: " + this.index);
				Util.log("   Road Name: " + this.roadName);
				Util.log("   Time: " + this.time);
				Util.log("   Length: " + this.length);
				Util.log("   Speed: " + this.speed);
				Util.log("   Speed Limit: " + this.speedLimit);
				Util.log("   Ramps: " + this.ramps);
				Util.log("");
			}
		}
		
		Segment[] segments;
		String time;

		public void Dump()
		{
			Util.log("Time: " + this.time);
			Util.log("Segments");
			for (Segment segment : this.segments)
				segment.Dump();
		}
	}
	
	class Segment extends VectorAdapterItem
	{
		private Raw.Segment mrawSegment;

		/**
		 * Worked out once at construction, so the colour stays fixed until the next refresh
		 * rebuilds the items.
		 */
		private int miSpeedColor;
		
		public Segment(Raw.Segment rawSegment)
		{
			mrawSegment = rawSegment;
			// Ratio of actual speed to limit: 32.5 against a 65 limit gives 0.5. A limit of zero
			// gives Infinity, or NaN when the speed is zero too, not an exception.
			miSpeedColor = Util.getSpeedColor(mrawSegment.speed / mrawSegment.speedLimit);
		}
		
		public int getIndex()
		{
			return mrawSegment.index;
		}
		
		public String getRoadName()
		{
			return mrawSegment.roadName;
		}
	
		public String getTravelTimeStr()
		{
			return mrawSegment.time;
		}
	
		public float getLengthMiles()
		{
			return mrawSegment.length;
		}
	
		public int getSpeedColor()
		{
			return miSpeedColor;
		}
	
		public String getRamps()
		{
			return mrawSegment.ramps;
		}
		
	    @Override
	    public View getView(LayoutInflater inflater, View row, ViewGroup parent)
		{
	    	if (row == null)
			{
				row = inflater.inflate(R.layout.detail_row_route_segment, parent, false);
				
				// The holder caches the four TextViews so that recycled rows only rebind their
				// values.
				row.setTag(new ViewHolder((TextView)Util.getView(row, R.id.textSegmentRoadName),
											(TextView)Util.getView(row, R.id.textSegmentTravelTime),
											(TextView)Util.getView(row, R.id.textSegmentRamps),
											(TextView)Util.getView(row, R.id.textSegmentLengthMiles)));
			}
	
	    	ViewHolder holder = (ViewHolder)row.getTag();
	    	
	    	holder.mviewRoadName.setText(getRoadName());
			holder.mviewTravelTime.setText(getTravelTimeStr());
			holder.mdrawTravelTimeBackground.setColor(miSpeedColor);
			holder.mviewRamps.setText(getRamps());
			// The float length is formatted with the miles_fmt string resource.
			holder.mviewMiles.setText(String.format(mActivity.getString(R.string.miles_fmt), getLengthMiles()));
			
			return row;
		}
	
	    class ViewHolder
		{
			TextView mviewRoadName;
			TextView mviewTravelTime;
			GradientDrawable mdrawTravelTimeBackground;
			TextView mviewRamps;
			TextView mviewMiles;
	
			ViewHolder(TextView viewRoadName, TextView viewTravelTime, TextView viewRamps, TextView viewMiles)
			{
				mviewRoadName = viewRoadName;
				mviewTravelTime = viewTravelTime;
				// mutate() gives this view its own drawable state, so setColor on one row does not
				// change other rows that share the background resource. The cast requires the
				// background to be a GradientDrawable.
				mdrawTravelTimeBackground = (GradientDrawable)mviewTravelTime.getBackground().mutate();
				mviewRamps = viewRamps;
				mviewMiles = viewMiles;
			}
		}
	    
	    @Override
	    public int getViewType()	{ return ViewTypeSegment; }

	    @Override
	    public void onClick(Context context)
	    {
			// Opens RoadActivity with the details URL for the route id, the route name as the
			// title, and this segment's road name as the section. The id and name are read from
			// RouteSummary at click time.
			Intent intent = new Intent(context, RoadActivity.class);
			intent.putExtra("com.zalriria.mobile.extra.refresh_url", Settings.getRouteDetailsUrl(midRoute));
			intent.putExtra("com.zalriria.mobile.extra.title", mstrRouteName);
			intent.putExtra("com.zalriria.mobile.extra.section", mrawSegment.roadName);
	    	context.startActivity(intent);
	    }
	}

	/**
	 * The values must be distinct, from 0 up to but not including NumViewTypes, because that count
	 * goes to the adapter.
	 */
	private static final int ViewTypeHeader = 0;
	private static final int ViewTypeSegment = 1;
	private static final int ViewTypeAdSpacer = 2;
	private static final int NumViewTypes = 3;
}
