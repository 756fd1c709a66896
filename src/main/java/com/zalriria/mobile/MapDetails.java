/*
 * Turns a JSON traffic summary into the rows of a sectioned list: incidents, roads and cameras,
 * each group under its own header, and an optional ad spacer at the end. The constructor and
 * refresh parse the JSON with Gson into Raw, then rebuild this Vector's contents in place, so an
 * adapter made by buildAdapter sees the new rows. Each row class inflates and binds its own view,
 * and the clickable ones start a detail screen with the row's fields as intent extras.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Vector;

public class MapDetails extends Vector<VectorAdapterItem>
{
	private static final long serialVersionUID = 1L;

	private Activity mActivity;

	/**
	 * The map position given at construction; refresh never changes it, and a freeway row click
	 * uses it to build the road details URL.
	 */
	private float mlat;
	private float mlon;

	/**
	 * Copied from the JSON time field on every refresh, so it is null when that key is absent.
	 */
	private String mstrLastUpdated;

	public String getLastUpdated()
	{
		return mstrLastUpdated;
	}

	/**
	 * Rows are filled here, so a new instance is already populated; a parse exception from refresh
	 * leaves the constructor uncaught.
	 */
	MapDetails(Activity activity, float lat, float lon, String strJson)
	{
		super();
		mActivity = activity;
		mlat = lat;
		mlon = lon;
		refresh(strJson);
	}

	public VectorAdapter buildAdapter(PinnedHeaderListView viewList)
	{
		LayoutInflater oInflater = 
			(LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The 5 matches the distinct view types the row classes return: 0 header, 1 incident, 2
		// freeway, 3 camera, 4 ad spacer. A new row type would need a new number here.
		return new VectorAdapter(viewList, this, 5, oInflater);
	}

	public void refresh(String strJson)
	{		
		// Requires incidents, freeways and cameras to be present in the JSON, even if empty,
		// because their lengths are read below without null checks.
		Raw oRaw = buildRaw(strJson);

		// Clear after parsing, so a refresh replaces the rows rather than appending to them, and
		// JSON that fails to parse leaves them as they were.
		clear();

		mstrLastUpdated = oRaw.time;

		// Room for up to three headers plus one ad spacer on top of the data rows.
		int iExtraCapacity = 3 + 1;

		// Example: 2 incidents, 0 freeways and 1 camera give nEntries 3 and capacity 7. The rows
		// become header, incident, incident, header, camera and, with ads on, the spacer: six in
		// all, since the empty group gets no header.
		int nEntries = 0 +
			oRaw.incidents.length + 
			oRaw.freeways.length + 
			oRaw.cameras.length;	

		ensureCapacity(nEntries + iExtraCapacity);

		// Group order is fixed here; a group with no entries adds neither header nor rows.
		if (oRaw.incidents.length > 0)
		{
			add(new Header(mActivity.getString(R.string.header_accidents)));

			for (Raw.Incident e : oRaw.incidents)
			{			
				add(new Incident(e));
			}
		}

		if (oRaw.freeways.length > 0)
		{
			add(new Header(mActivity.getString(R.string.header_roads)));

			for (Raw.Freeway e : oRaw.freeways)
			{
				add(new Freeway(e));
			}
		}

		if (oRaw.cameras.length > 0)
		{
			add(new Header(mActivity.getString(R.string.header_cameras)));

			for (Raw.Camera e : oRaw.cameras)
			{
				add(new Camera(e));
			}
		}

		// The spacer needs at least one data row, so an empty payload leaves the list empty.
		if (nEntries >= 1 && Settings.showAds())
		{
			add(new AdSpacer());
		}
	}

	/**
	 * Static, so a payload can be tested without an Activity. It parses the JSON again on its own
	 * and, like refresh, needs all three arrays.
	 */
	public static boolean isEmpty(String strJson)
	{
		Raw oRaw = buildRaw(strJson);

		int nEntries = 
			oRaw.incidents.length + 
			oRaw.freeways.length + 
			oRaw.cameras.length;

		return (nEntries <= 0);
	}

	public static Raw buildRaw(String strJson)
	{
		Gson oGson = new Gson();

		Raw oRaw = oGson.fromJson(strJson, Raw.class);

		return oRaw;
	}

	/**
	 * Mirrors the JSON shape: Gson fills fields by name, so they must match the JSON keys. Inside
	 * Raw, Incident, Freeway and Camera mean its own nested classes, not the row classes of the
	 * same names.
	 */
	private class Raw
	{
		public String time;
		public Incident[] incidents;
		public Freeway[] freeways;
		public Camera[] cameras;

		public void Dump()
		{
			Util.log("time: " + time);

			Util.log("incidents:");
			for (Incident e : incidents)
				e.Dump();

			Util.log("freeways:");
			for (Freeway e : freeways)
				e.Dump();

			Util.log("cameras:");
			for (Camera e : cameras)
				e.Dump();
		}

		public class Incident
		{
			String type;
			int id;
			int severity;
			String name;
			String location;
			String time;

			public void Dump()
			{
				Util.log("type:" + type + 
					", id: " + id + 
					", severity: " + severity + 
					", name: " + name + 
					", location: " + location + 
					", time: " + time);
			}
		}

		public class Freeway
		{
			int id;
			float postmile;
			String name;

			public void Dump()
			{
				Util.log("id: " + id + 
					", postmile: " + postmile + 
					", name: " + name);
			}
		}		

		public class Camera
		{
			String type;
			int id;
			String orientation;
			String roadName;
			String description;
			String provider;
			String url;

			public void Dump()
			{
				Util.log("type: " + type + 
					", id: " + id + 
					", orientation: " + orientation + 
					", roadName: " + roadName + 
					", description: " + description + 
					", provider: " + provider + 
					", url: " + url);
			}
		}
	}

	private class Header extends VectorAdapterItem
	{
		private String mstrName;
		
		Header(String strName)
		{
			mstrName = strName;
		}

		public View getView(LayoutInflater oInflater, View oExistingView, ViewGroup oParent)
		{
			View oView = oExistingView;

			// The tag caches the TextView found at inflate time, so rebinding a reused view skips
			// the lookup; reuse relies on the existing view having this same layout.
			if (oView == null)
			{
				oView = oInflater.inflate(R.layout.section_header, oParent, false);
				oView.setTag(Util.getView(oView, R.id.textSectionHeader));
			}
			
			TextView viewHeader = (TextView) oView.getTag();
			viewHeader.setText(mstrName);

			return oView;
		}
		
		public int getViewType()
		{
			return 0;
		}
		
		public boolean isHeader()
		{
			return true;
		}
		
		public boolean isEnabled()
		{
			// don't select headers
			return false;
		}
	}

	public class Camera extends VectorAdapterItem
	{
		Raw.Camera mrawCamera;

		Camera(Raw.Camera rawCamera)
		{
			mrawCamera = rawCamera;
		}

		public View getView(LayoutInflater oInflater, View oExistingView, ViewGroup oParent)
		{
			View oView = oExistingView;

			if (oView == null)
			{
				oView = oInflater.inflate(R.layout.detail_row_camera, oParent, false);
				oView.setTag(Util.getView(oView, R.id.textCameraName));
			}

			final TextView viewName = (TextView) oView.getTag();
			// Road name and description are joined by a space; a null field is printed as the text
			// null.
			viewName.setText(mrawCamera.roadName + " " + mrawCamera.description);

			return oView;
		}

		public int getViewType()
		{
			return 3;
		}

		/**
		 * Hands over the raw camera fields as string extras under fixed keys; nothing is checked
		 * first.
		 */
		public void onClick(Context oContext)
		{
			Intent oIntent = new Intent(oContext, CameraActivity.class);

			oIntent.putExtra("com.zalriria.mobile.extra.camera_url", mrawCamera.url);
			oIntent.putExtra("com.zalriria.mobile.extra.camera_road_name", mrawCamera.roadName);
			oIntent.putExtra("com.zalriria.mobile.extra.camera_description", mrawCamera.description);
			oIntent.putExtra("com.zalriria.mobile.extra.camera_orientation", mrawCamera.orientation);
			oIntent.putExtra("com.zalriria.mobile.extra.camera_provider", mrawCamera.provider);

			oContext.startActivity(oIntent);
		}
	}

	public class Freeway extends VectorAdapterItem
	{
		Raw.Freeway mrawFreeway;

		Freeway(Raw.Freeway rawFreeway)
		{
			mrawFreeway = rawFreeway;
		}

		public View getView(LayoutInflater oInflater, View oExistingView, ViewGroup oParent)
		{
			View oView = oExistingView;

			if (oView == null)
			{
				oView = oInflater.inflate(R.layout.detail_row_freeway, oParent, false);				
				oView.setTag(Util.getView(oView, R.id.textFreewayName));
			}

			TextView viewName = (TextView) oView.getTag();
			viewName.setText(mrawFreeway.name);

			return oView;
		}

		public int getViewType()
		{
			return 2;
		}

		/**
		 * Unlike the other rows it passes no row fields, only one URL built from the freeway id
		 * and the map position this list was created with.
		 */
		public void onClick(Context oContext)
		{
			Intent oIntent = new Intent(oContext, RoadActivity.class);

			oIntent.putExtra("com.zalriria.mobile.extra.refresh_url", 
				Settings.getRoadDetailsUrl(mrawFreeway.id, mlat, mlon));

			oContext.startActivity(oIntent);
		}
	}

	public class Incident extends VectorAdapterItem
	{
		private Raw.Incident mrawIncident;
		
		Incident(Raw.Incident rawIncident)
		{
			mrawIncident = rawIncident;
		}
		
		public View getView(LayoutInflater oInflater, View oExistingView, ViewGroup oParent)
		{
			// Caches the four child views as the row view's tag, so a reused view is rebound
			// without finding them again.
			class ViewHolder 
			{ 
				ViewHolder(ImageView viewIcon, TextView viewName, TextView viewLocation, TextView viewTime) 
				{
					mviewIcon = viewIcon;
					mviewName = viewName;
					mviewLocation = viewLocation;
					mviewTime = viewTime;
				}
				
				ImageView mviewIcon; 
				TextView mviewName; 
				TextView mviewLocation; 
				TextView mviewTime; 
			}
			
			View oView = oExistingView;

			if (oView == null)
			{
				oView = oInflater.inflate(R.layout.detail_row_incident, oParent, false);
				oView.setTag(new ViewHolder(
					(ImageView) Util.getView(oView, R.id.imageIcon),
					(TextView) Util.getView(oView, R.id.textIncidentName),
					(TextView) Util.getView(oView, R.id.textIncidentLocation),
					(TextView) Util.getView(oView, R.id.textIncidentTime)));
			}
			
			ViewHolder oHolder = (ViewHolder) oView.getTag();		
			// The icon resource is chosen from severity by Util.getIncidentIcon; the time text is
			// the localized prefix followed directly by the raw time, with no separator added
			// here.
			oHolder.mviewIcon.setImageResource(Util.getIncidentIcon(mrawIncident.severity));
			oHolder.mviewName.setText(mrawIncident.name);
			oHolder.mviewLocation.setText(mrawIncident.location);
			oHolder.mviewTime.setText(mActivity.getString(R.string.incident_time_prefix) + mrawIncident.time);
			
			return oView;
		}

		public int getViewType()
		{
			return 1;
		}

		public void onClick(Context oContext)
		{
			Intent oIntent = new Intent(oContext, IncidentActivity.class);

			oIntent.putExtra("com.zalriria.mobile.extra.incident_id", mrawIncident.id);		
			oIntent.putExtra("com.zalriria.mobile.extra.incident_severity", mrawIncident.severity);
			oIntent.putExtra("com.zalriria.mobile.extra.incident_name", mrawIncident.name);
			oIntent.putExtra("com.zalriria.mobile.extra.incident_location", mrawIncident.location);
			oIntent.putExtra("com.zalriria.mobile.extra.incident_time", mrawIncident.time);

			oContext.startActivity(oIntent);
		}
	}

	public class AdSpacer extends VectorAdapterItem
	{		
		public View getView(LayoutInflater oInflater, View oExistingView, ViewGroup oParent)
		{
			View oView;
			
			// A reused view is returned as is, since the spacer has no data to bind.
			if (oExistingView != null)
				oView = oExistingView;
			else
				oView = oInflater.inflate(R.layout.detail_row_ad_spacer, oParent, false);				
			
			return oView;
		}

		public int getViewType()
		{
			return 4;
		}

		public boolean isEnabled()
		{
			return false;
		}
	}
}
