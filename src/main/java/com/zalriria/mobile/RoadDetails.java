/*
 * Holds the rows of a road view as a Vector of adapter items and rebuilds them from a JSON body
 * that Gson parses into the private Raw tree. refresh turns each raw section into a Header row
 * followed by its Incident, Speed or Camera rows, chosen by the first letter of each item's type.
 * It then works out which row the list should open at and may append an AdSpacer. buildAdapter
 * hands this same Vector to VectorAdapter, so the adapter sees each rebuild once the caller
 * notifies it, and each row class inflates and binds its own layout and starts its detail activity
 * on click.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Vector;

public class RoadDetails extends Vector<VectorAdapterItem> {
	private static final long serialVersionUID = 1L;
	private String mstrLastUpdated;
	private Activity mActivity;
	/**
	 * This is the row the list opens at. It is reset to 0 when the computed position falls outside
	 * 1 to size().
	 */
	private int miNearIndex;
	private String mstrSection = null;
	
	RoadDetails(Activity activity) { 
		miNearIndex = 0;
		mActivity = activity; }
	
	/**
	 * The 5 passed to VectorAdapter matches the view types 0 to 4 returned by Header, Incident,
	 * Speed, Camera and AdSpacer.
	 */
	public VectorAdapter buildAdapter(PinnedHeaderListView viewList) 
		{ return new VectorAdapter(viewList, this, 5, 
			(LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)); }	
	
	public String getLastUpdated() { return mstrLastUpdated; }
	public void setSection(String strSection) { mstrSection = strSection; }
	
	public void refresh(String json) {
		// Parsed before clearing, so a body that does not parse leaves the rows as they were.
		Raw raw = buildRaw(json);
		clear();
		mstrLastUpdated = raw.time;
		// raw.size() counts one header per section plus its items, and the extra slot is for the
		// AdSpacer.
		ensureCapacity(raw.size() + 1);
		miNearIndex = 0;
		// Turns the server's section and item indices into a row position: the items of earlier
		// sections, plus one header per earlier section, plus the item index. With sections of 3
		// and 2 items, nearSectionIndex 1 and nearItemIndex 1, this gives 3 + 1 + 1 = 5, the first
		// item under the second header at row 4.
		for (int iSection = 0; iSection < raw.nearSectionIndex; iSection++)
			miNearIndex += raw.sections[iSection].items.length;
		miNearIndex += raw.nearSectionIndex + raw.nearItemIndex;
		for (Raw.Section rawSection : raw.sections) {
			// A section named in the intent, compared ignoring case, overrides the computed row
			// with the position its header is about to take; if several sections match, the last
			// one wins.
			if ((mstrSection != null)
			 && (mstrSection.compareToIgnoreCase(rawSection.name) == 0))
				miNearIndex = size();
			add(new Header(rawSection.name));
			for (Raw.Section.Item rawItem : rawSection.items)
				if ((rawItem.type != null) && (rawItem.type.length() > 0)) 
					switch (rawItem.type.charAt(0)) {
					case 'i':	add(new Incident(rawItem)); break;
					case 's':	add(new Speed(rawItem)); break;
					case 'c':	add(new Camera(rawItem)); break;
					} }
		// Index 0 is the first header, so both an invalid value and 0 open the list at the top.
		if ((miNearIndex <= 0) || (miNearIndex > size()))
			miNearIndex = 0;
		// The spacer is added only when rows exist, so an empty body still leaves isEmpty true for
		// RoadActivity's first-load check.
		if ((size() > 0) && Settings.showAds())
			add(new AdSpacer());
	}
	
	public int getNearIndex () { return miNearIndex; }
	
	static Raw buildRaw(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Raw.class);
	}
	
	/**
	 * This is the section title row. It is flagged as a header and disabled, and its recycled view
	 * keeps the title TextView in its tag.
	 */
	private class Header extends VectorAdapterItem {
		private String mstrName;
		
		Header(String strName) { mstrName = strName; }
		
		@Override
		public int getViewType() { return 0; }
				
		@Override
		public boolean isHeader() { return true; }
		
		@Override
		public boolean isEnabled() { return false; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.section_header, parent, false); 
				// The tag caches the TextView, so a recycled header skips the lookup and only the
				// text is rebound.
				convertView.setTag(Util.getView(convertView, R.id.textSectionHeader)); }
			((TextView) convertView.getTag()).setText(mstrName); 
			return convertView;
		}
	}
	
	class Incident extends VectorAdapterItem {
		private Raw.Section.Item mrawItem;
		
		public Incident(Raw.Section.Item rawItem) { mrawItem = rawItem; }
		
		public int getId() { return mrawItem.id; }
		public int getSeverity() { return mrawItem.severity; }
		public String getName() { return mrawItem.name; }
		public String getLocation() { return mrawItem.location; }
		public String getTime() { return mrawItem.time; }
		
		@Override
		public int getViewType() { return 1; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			class ViewHolder {
				TextView mviewName;
				TextView mviewLocation;
				TextView mviewTime;
				ImageView mviewIcon;
				
				ViewHolder(ImageView viewIcon, TextView viewName, TextView viewLocation, TextView viewTime) {
					mviewIcon = viewIcon;
					mviewName = viewName;
					mviewLocation = viewLocation;
					mviewTime = viewTime; } }
			// Child views are looked up once when a row is inflated and kept in a ViewHolder tag;
			// recycled rows reuse them, and every field is rebound below.
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.detail_row_incident, parent, false);
				convertView.setTag(new ViewHolder((ImageView) Util.getView(convertView, R.id.imageIcon),
					(TextView) Util.getView(convertView, R.id.textIncidentName), 
					(TextView) Util.getView(convertView, R.id.textIncidentLocation), 
					(TextView) Util.getView(convertView, R.id.textIncidentTime))); }
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.mviewIcon.setImageResource(Util.getIncidentIcon(getSeverity()));
			holder.mviewName.setText(getName());
			holder.mviewLocation.setText(getLocation());
			holder.mviewTime.setText(mActivity.getString(R.string.incident_time_prefix) + getTime());
			return convertView;
		}
		
		@Override
		public void onClick(Context context) {
			// The five incident fields travel as extras under these keys, which the receiving
			// activity must read by the same names.
			Intent intent = new Intent(context, IncidentActivity.class);
			intent.putExtra("com.zalriria.mobile.extra.incident_id", getId());
			intent.putExtra("com.zalriria.mobile.extra.incident_severity", getSeverity());
			intent.putExtra("com.zalriria.mobile.extra.incident_name", getName());
			intent.putExtra("com.zalriria.mobile.extra.incident_location", getLocation());
			intent.putExtra("com.zalriria.mobile.extra.incident_time", getTime());
			context.startActivity(intent);
		}
	}
	
	class Speed extends VectorAdapterItem {
		private Raw.Section.Item mrawItem;
		private Camera mitemCamera;
		
		/**
		 * A camera nested inside a speed item becomes a Camera object here, and that object
		 * decides whether the row is clickable and shows the camera icon.
		 */
		public Speed(Raw.Section.Item rawItem) {
			mrawItem = rawItem;
			if (rawItem.camera != null)
				mitemCamera = new Camera(rawItem.camera); }
		
		public String getName() { return mrawItem.name; }
		public int getMph() { return mrawItem.speed; }
		public int getHovMph() { return mrawItem.hovSpeed; }
		public int getSpeedLimitMph() { return mrawItem.speedLimit; }		
		public boolean hasCamera() { return (mitemCamera != null); }
		public Camera getCamera() { return mitemCamera; }

		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			class ViewHolder {
				View mviewCamera;
				View mviewNext;
				TextView mtextName;
				GradientDrawable mdrawMphBackground;
				TextView mtextMph;
				GradientDrawable mdrawHovMphBackground;
				TextView mtextHovMph;
				View mlayoutHovMph;
				
				ViewHolder(View viewCamera, View viewNext, TextView textName, GradientDrawable drawMphBackground,
					TextView textMph, GradientDrawable drawHovMphBackground, TextView textHovMph, View layoutHovMph) {
					mviewCamera = viewCamera;
					mviewNext = viewNext;
					mtextName = textName;
					mdrawMphBackground = drawMphBackground;
					mtextMph = textMph; 
					mdrawHovMphBackground = drawHovMphBackground;
					mtextHovMph = textHovMph; 
					mlayoutHovMph = layoutHovMph; }}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.detail_row_speed, parent, false);
				convertView.setTag(new ViewHolder(Util.getView(convertView, R.id.imgCamera), 
					Util.getView(convertView, R.id.imgNext),
					(TextView) Util.getView(convertView, R.id.textName), 
					(GradientDrawable) Util.getView(convertView, R.id.layoutMph).getBackground().mutate(), 
					(TextView) Util.getView(convertView, R.id.textMph),
					(GradientDrawable) Util.getView(convertView, R.id.layoutHovMph).getBackground().mutate(), 
					(TextView) Util.getView(convertView, R.id.textHovMph),
					Util.getView(convertView, R.id.layoutHovMph))); }
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (hasCamera()) {
				holder.mviewCamera.setVisibility(View.VISIBLE);
				holder.mviewNext.setVisibility(View.VISIBLE); }
			else {
				holder.mviewCamera.setVisibility(View.GONE); 
				// Without a camera, the icon is removed from the layout while the arrow is made
				// INVISIBLE, so the arrow keeps its space in the row.
				holder.mviewNext.setVisibility(View.INVISIBLE); }
			holder.mtextName.setText(getName());
			holder.mdrawMphBackground.setColor(Util.getMphColor(getMph(), getSpeedLimitMph()));
			holder.mtextMph.setText(Util.getMphText(getMph()));
			// An HOV speed of 0 or less hides the HOV badge; a value of 1 or more is coloured
			// against the same speed limit as the main speed.
			if (getHovMph() >= 1) {
				holder.mlayoutHovMph.setVisibility(View.VISIBLE);
				holder.mdrawHovMphBackground.setColor(Util.getMphColor(getHovMph(), getSpeedLimitMph()));
				holder.mtextHovMph.setText(Util.getMphText(getHovMph())); }
			else
				holder.mlayoutHovMph.setVisibility(View.GONE);
			return convertView;
		}

		@Override
		public int getViewType() { return 2; }

		@Override
		public boolean isEnabled() { return hasCamera(); }

		@Override
		public void onClick(Context context) { 
			if (hasCamera())
				getCamera().onClick(context); }
	}
	
	class Camera extends VectorAdapterItem {
		private Raw.Section.Item mrawItem;
		
		public Camera(Raw.Section.Item rawItem) { mrawItem = rawItem; }
		
		public int getId() { return mrawItem.id; }
		public String getOrientation() { return mrawItem.orientation; }
		public String getRoadName() { return mrawItem.roadName; }
		public String getDescription() { return mrawItem.description; }
		public String getProvider() { return mrawItem.provider; }
		public String getUrl() { return mrawItem.url; }
		
		@Override
		public int getViewType() { return 3; }
		
		@Override
		public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.detail_row_camera, parent, false);
				convertView.setTag(Util.getView(convertView, R.id.textCameraName)); }
			((TextView) convertView.getTag())
				.setText(getRoadName() + " " + getDescription());
			return convertView;
		}
		
		@Override
		public void onClick(Context context) {
			// The camera details travel as extras under these keys for CameraActivity.
			Intent intent = new Intent(context, CameraActivity.class);
			intent.putExtra("com.zalriria.mobile.extra.camera_url", getUrl());
			intent.putExtra("com.zalriria.mobile.extra.camera_road_name", getRoadName());
			intent.putExtra("com.zalriria.mobile.extra.camera_description", getDescription());
			intent.putExtra("com.zalriria.mobile.extra.camera_orientation", getOrientation());
			intent.putExtra("com.zalriria.mobile.extra.camera_provider", getProvider());
			context.startActivity(intent);
		}
	}
	
	/**
	 * This is a blank trailing row, disabled, added after the rows when Settings.showAds() is
	 * true.
	 */
	public class AdSpacer extends VectorAdapterItem {
		@Override
		public int getViewType() { return 4; }
		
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
	 * Mirrors the JSON body for Gson, so field names must match the JSON keys; an item's camera
	 * field reuses the same Item shape.
	 */
	private class Raw {
		class Section {
			class Item {
				String type;
				int id;
				String name;
				int severity;
				String location;
				String time;
				int speed;
				int hovSpeed;
				int speedLimit;
				String roadName;
				String description;
				String orientation;
				String provider;
				String url;
				Item camera;
				
				/**
				 * The Dump methods log the parsed tree through Util.log; refresh does not call
				 * them.
				 */
				public void Dump() {
					if (type.length() > 0)
						switch (type.charAt(0)) {
						case 'i': Util.log("      Incident: " + name 
							+ ", " + location); break;
						case 's': Util.log("      Speed: " + name 
							+ " = " + speed + "MPH"); break;
						case 'c': Util.log("      Camera: " + roadName 
							+ ", " + description); break; 
						} } }
			String name;
			Item[] items;
			
			public void Dump() {
				Util.log("   Name: " + name);
				Util.log("   Items:");
				for (Item e : items) 
					e.Dump(); } }
		
		String region;
		String time;
		int nearSectionIndex;
		int nearItemIndex;
		Section[] sections;
		
		/**
		 * Counts one row per section header plus each item, e.g. sections of 3 and 2 items give 7.
		 * refresh uses it to size the Vector before rebuilding.
		 */
		int size() {
			int iSize = 0;
			for (Section e : sections) {
				iSize++; iSize += e.items.length; }
			return iSize; }
		
		public void Dump() {
			Util.log("Region: " + region);
			Util.log("Time: " + time);
			Util.log("Sections");
			for (Section e : sections) 
				e.Dump(); }
	}
}
