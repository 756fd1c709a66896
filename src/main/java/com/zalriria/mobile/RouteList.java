/*
 * Holds the rows of the route list as a Vector of adapter items, rebuilt from a JSON body that
 * Gson parses into the private Raw tree. refresh lays out an optional active header and route,
 * then an all-routes header followed by each route, and may append an AdSpacer. buildAdapter hands
 * this same Vector to VectorAdapter, so callers must notify the adapter after a rebuild. Each
 * Route row binds its own layout and opens the route summary when clicked.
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

public class RouteList extends Vector<VectorAdapterItem> {
	private static final long serialVersionUID = 1L;
	private String mstrLastUpdated;
	private Activity mActivity;
	
	RouteList(Activity activity) { mActivity = activity; }
	
	/**
	 * The 3 passed to VectorAdapter matches the view types 0 to 2 of Header, Route and AdSpacer.
	 */
	public VectorAdapter buildAdapter(PinnedHeaderListView viewList) 
		{ return new VectorAdapter(viewList, this, 3,
			(LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)); }
	
	public String getLastUpdated() { return mstrLastUpdated; }
	
	public void refresh(String json) {
		// Parsed before clearing, so a body that does not parse leaves the rows as they were.
		Raw raw = buildRaw(json);
		clear();
		mstrLastUpdated = raw.time;
		// This leaves room for the active header and row, the all-routes header, each route and
		// the spacer: 5 routes gives 1 + 7 + 1 = 9.
		ensureCapacity(1 + (raw.routes.length + 2) + 1);
		// The active route is shown only when it is present with a non-zero id, so an id of 0
		// means there is no active route.
		if ((raw.active != null) && (raw.active.id != 0)) {
			add(new Header(mActivity.getString(R.string.header_active_route)));
			add(new Route(raw.active)); }
		// With no routes, the all-routes header is not added over an empty section.
		if (raw.routes.length > 0) {
			add(new Header(mActivity.getString(R.string.header_all_routes)));
			for (Raw.Route e : raw.routes)
				add(new Route(e)); }
		// No spacer is added to an empty list, so the list stays empty when the body has neither
		// an active route nor any routes.
		if ((size() > 0) && Settings.showAds())
			add(new AdSpacer());
	}
	
	static Raw buildRaw(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Raw.class);
	}
		
	private class Header extends VectorAdapterItem {
		private String mstrName;
		
		Header(String strName) { mstrName = strName; }
		
		@Override
		public int getViewType()  { return 0; }
				
		@Override
		public boolean isEnabled() { return false; }
		
		@Override
		public boolean isHeader() { return true; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.section_header, parent, false); 
				convertView.setTag(Util.getView(convertView, R.id.textSectionHeader)); }
			((TextView) convertView.getTag()).setText(mstrName); 
			return convertView;
		}
	}
	
	class Route extends VectorAdapterItem {
		private Raw.Route mrawRoute;
		/**
		 * The colour is worked out once, when refresh builds the row, and reused each time the row
		 * is bound.
		 */
		private int miSpeedColor;
		
		public Route(Raw.Route rawRoute) {
			mrawRoute = rawRoute;
			// The colour input is the actual speed divided by the limit as a float, e.g. 52 / 65 =
			// 0.8. A limit of 0 yields Infinity, or NaN when both are 0, rather than an
			// exception.
			miSpeedColor = Util.getSpeedColor(mrawRoute.speed 
				/ mrawRoute.speedLimit); }
		
		public int getId() { return mrawRoute.id; }
		public String getName() { return mrawRoute.name; }
		public float getLengthMiles() { return mrawRoute.length; }
		public String getTravelTimeStr() { return mrawRoute.time; }
		public int getSpeedColor() { return miSpeedColor; }
		
		@Override
		public int getViewType() { return 1; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			class ViewHolder {
				TextView mviewName;
				TextView mviewMiles;
				TextView mviewTravelTime;
				GradientDrawable mdrawTravelTimeBackground;
				
				ViewHolder(TextView viewName, TextView viewTravelTime, TextView viewMiles) {
					mviewName = viewName;
					mviewTravelTime = viewTravelTime;
					// mutate gives each row its own background state, so colouring one travel time
					// does not change the others.
					mdrawTravelTimeBackground = (GradientDrawable) 
						mviewTravelTime.getBackground().mutate();
					mviewMiles = viewMiles; } }
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.detail_row_route, parent, false);
				convertView.setTag(new ViewHolder(
					(TextView) Util.getView(convertView, R.id.textRouteName), 
					(TextView) Util.getView(convertView, R.id.textRouteTravelTime), 
					(TextView) Util.getView(convertView, R.id.textRouteLengthMiles))); }
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.mviewName.setText(getName());
			holder.mviewTravelTime.setText(getTravelTimeStr());
			holder.mdrawTravelTimeBackground.setColor(miSpeedColor);
			// The length is passed to miles_fmt as a float, so that format needs a float
			// specifier.
			holder.mviewMiles.setText(String.format(
				mActivity.getString(R.string.miles_fmt), 
				getLengthMiles()));
			return convertView;
		}
		
		@Override
		public void onClick(Context context) {
			Intent intent = new Intent(context, RouteSummaryActivity.class);
			// RouteSummaryActivity receives the route's name and id under these extra keys.
			intent.putExtra("com.zalriria.mobile.extra.route_name", getName());
			intent.putExtra("com.zalriria.mobile.extra.route_id", getId());
			context.startActivity(intent);
		}
	}
	
	public class AdSpacer extends VectorAdapterItem {
		@Override
		public int getViewType() { return 2; }
		
		@Override
		public boolean isEnabled() { return false; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) 
				convertView = inflater.inflate(R.layout.detail_row_ad_spacer, parent, false); 
			return convertView;
		}
	}
	
	/**
	 * Mirrors the JSON body for Gson. speed and speedLimit are floats, so the colour ratio in
	 * Route is not cut to an integer.
	 */
	private class Raw {
		class Route {
			int id;
			String name;
			float length;
			String time;
			float speed;
			float speedLimit;
			
			public void Dump() {
				Util.log("   Id: " + id);
				Util.log("   Name: " + name);
				Util.log("   Length: " + length);
				Util.log("   Time: " + time);
				Util.log("   Speed: " + speed);
				Util.log("   Speed Limit: " + speedLimit);
				Util.log(""); }
		}
		String time;
		Route active;
		Route[] routes;
		
		public void Dump() {
			Util.log("Time: " + time);
			Util.log("Active");
			active.Dump();
			Util.log("All");
			for (Route e : routes)
				e.Dump(); }
	}
}
