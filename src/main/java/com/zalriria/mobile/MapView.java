/*
 * Hosts a JavaScript map inside a WebView and relays its events to an EventListener. load installs
 * the clients and the message bridge, then loads the map page. When the page finishes, the client
 * subscribes to map events, requests current traffic data and starts a one-shot timeout. The first
 * trafficDataRefreshed message sets mbSentOnMapLoadedEvent and reports onMapLoaded; if the timeout
 * fires before that, onNetworkError is reported instead. Commands to the map go out as javascript:
 * URLs, and touch coordinates are kept for callers to read.
 */
package com.zalriria.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

/**
 * WebView hosting the JavaScript map. Commands go in as javascript: URLs that call
 * zalriria.publish. Events come back through MessageHandler, bound as zalriria_message_handler.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MapView extends WebView implements View.OnTouchListener 
{
	/**
	 * Volatile because load writes it, trafficDataRefreshed writes it on the WebView's JavaScript
	 * bridge thread, and the timeout task reads it on its timer thread. It gates both the timeout
	 * error and setGpsEnabled.
	 */
	private volatile boolean mbSentOnMapLoadedEvent = false;

	/**
	 * The WebViewClient and the timeout read this field when they run, but MessageHandler keeps
	 * the value it had when load ran, so setEventListener must be called before load.
	 */
	private EventListener miEventListener;

	// save last touch so we can attach details to map clicks
	public float mfTouchX;
	public float mfTouchY;

	/**
	 * Static, so every MapView shares it: a load on any instance cancels whichever timeout was
	 * scheduled last.
	 */
	private static TimerTask GmtaskInitTimeout;

	/**
	 * MessageHandler calls these on the WebView's JavaScript bridge thread, not the UI thread, and
	 * onNetworkError can also come from the timer thread.
	 */
	public interface EventListener
	{
		void onLocalAreaChanged(float lat, float lon, int zoom, String name, String adArea, String displayName);
		void onMapLoaded();
		void onMapPositionChanged(float lat, float lon);
		void onUserLocationChanged(float lat, float lon);
		void onZoomLevelChanged(int zoom);	
		void onNetworkError();
		void onTrafficDataRefreshed(String updateTimestamp, String id, String rootPath, int maxDataAgeMS, String region, String path, int cacheBuster, long updateTime, int version);
		void onMapClicked(float lat, float lon, int zoom);
		void onFollowUserChanged(boolean follow);
		void onChangeRegion();		
	}
	
	MapView(Context oContext)
	{
		super(oContext);
	}
	
	public MapView(Context oContext, AttributeSet oAttributes) 
	{
		super(oContext, oAttributes);
	}

	public MapView(Context oContext, AttributeSet oAttributes, int iStyle) 
	{
		super(oContext, oAttributes, iStyle);
    }

	@Override
    public boolean onTouch(View v, MotionEvent ev) 
	{
		try
		{
	        mfTouchX = ev.getX();
	        mfTouchY = ev.getY();
		} 
		catch (Exception x)
		{
			Util.log("Exception (MapView.onTouch): " + x.getMessage());
		}
		
        // Returning false leaves the touch unconsumed, so the WebView still handles it; this
        // listener only records coordinates.
        return false;
    }

	public void setFollowUser(boolean bEnabled)
	{
		try
		{
			// Example: setFollowUser(true) loads javascript:zalriria.publish('setUser',
			// {follow:true}); the boolean prints as a JavaScript literal.
			this.loadUrl("javascript:zalriria.publish('setUser', {follow:" + bEnabled + "})");
		}
		catch (Exception x)
		{
			Util.log("Exception (MapView.setFollowUser): " + x.getMessage());
		}
	}

	public void refreshTrafficData()
	{
		try
		{
			this.loadUrl("javascript:zalriria.publish('refreshTrafficData', {userInitiated:true})");
		}
		catch (Exception x)
		{
			Util.log("Exception (MapView.refreshTrafficData): " + x.getMessage());
		}
	}

	public void setGpsEnabled(boolean bEnabled)
	{
		try
		{
			// Before the first traffic data arrives the command is dropped, not queued, so a GPS
			// setting made while loading never reaches the map.
			if (mbSentOnMapLoadedEvent)
				this.loadUrl("javascript:zalriria.publish('setMap', {gps:" + bEnabled + "})");		
		}
		catch (Exception x)
		{
			Util.log("Exception (MapView.setGpsEnabled): " + x.getMessage());
		}
	}

	public void enableGps()
	{
		setGpsEnabled(true);
	}

	public void disableGps()
	{
		setGpsEnabled(false);
	}

	public void setEventListener(EventListener iEventListener)
	{
		miEventListener = iEventListener;
	}

	/**
	 * Can be called again to reload; each call installs the clients and the bridge again and
	 * resets the loaded flag.
	 */
	public void load(String strSubRegion, boolean bClearCache)
	{		
		try
		{
			// if we're reloading, don't let old timer fire sending us a networkError event
			if (GmtaskInitTimeout != null)
				GmtaskInitTimeout.cancel();

			if (bClearCache)
				this.clearCache(true);

			// This view is its own touch listener so that onTouch can record coordinates.
			this.setOnTouchListener(this);

			this.setWebChromeClient(new WebChromeClient()
			{
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) 
				{
					// allow geo for our pages
					callback.invoke(origin, true, false);
				}
			});

			this.setWebViewClient(new WebViewClient()
			{
				// Set in onPageFinished before any Subscribe call, which depends on it.
				private WebView mView;

				public void onPageFinished(WebView view, String url)
				{
					mView = view;

					// subscribe to any events we care about

					Subscribe("currentPositionChanged");
					Subscribe("currentLocalAreaChanged");
					Subscribe("currentZoomLevelChanged");
					Subscribe("userPositionChanged");
					Subscribe("mapClicked");
					Subscribe("trafficDataRefreshed");
					Subscribe("followUserChanged");
					Subscribe("changeRegion");

					// Requests the current traffic data and names trafficDataRefreshed as the
					// reply event, matching the handler that ends the loading wait.
					mView.loadUrl("javascript:zalriria.get('trafficData', 'current', null, 'trafficDataRefreshed')");

					// we may never get the trafficDataRefreshed event, so implement timeout

					final Timer oTimer = new Timer();

					// Fires once after getMapInitTimeoutMs, on the Timer's own thread rather than
					// the UI thread. Without a traffic reply by then, a network error is reported.
					// The Timer is then cancelled, so its thread ends.
					GmtaskInitTimeout = new TimerTask()
					{
						@Override
						public void run() 
						{
							if (!mbSentOnMapLoadedEvent)
								miEventListener.onNetworkError();
							oTimer.cancel();
						}		
					};

					// Settings.getMapInitTimeoutMs gives the delay in milliseconds; the task is
					// kept in the static field so that the next load can cancel it.
					oTimer.schedule(GmtaskInitTimeout, Settings.getMapInitTimeoutMs());
				}

				// Each name passed here matches a MessageHandler method of the same name. The name
				// is placed inside single quotes in the script, so it must not contain one.
				private void Subscribe(String strName)
				{					
					mView.loadUrl("javascript:zalriria.subscribe('" + strName + "')");
				}

				// A load error is reported as a network error at once, without waiting for the
				// timeout.
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
				{
					miEventListener.onNetworkError();
				}
			});

			WebSettings websettings = getSettings();	
			// JavaScript must be on for both the map page and the javascript: command URLs.
			websettings.setJavaScriptEnabled(true);

			// this is how we pull messages from js into java space
			addJavascriptInterface(new MessageHandler(miEventListener), "zalriria_message_handler");

			// Reset before loading so that the new page's first traffic data reports onMapLoaded
			// again and the new timeout is judged afresh.
			mbSentOnMapLoadedEvent = false;

			loadUrl(Settings.getMapUrl(strSubRegion));
		}
		catch (Exception x)
		{
			Util.log("Exception (MapView.load): " + x.getMessage());
			
			// A setup failure is reported like a network problem, so the listener has one failure
			// path.
			miEventListener.onNetworkError();
		}
	}

	/**
	 * Each method parses its JSON into the shared EventArgs shape, checks only the fields its
	 * callback needs, then calls the listener. Any failure is logged with the raw JSON, and the
	 * listener is not called.
	 */
	private class MessageHandler
	{
		EventListener miEventListener;

		MessageHandler(EventListener iEventListener)
		{
			miEventListener = iEventListener;
		}

		@JavascriptInterface
		public void currentPositionChanged(String strJson)
		{
			try
			{
				Gson oGson = new Gson();

				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.lat == null)
					throw new IllegalArgumentException("Missing argument (lat)");

				if (oArgs.lon == null)
					throw new IllegalArgumentException("Missing argument (lon)");

				// Unboxes lat and lon; the checks above ensure neither is null.
				miEventListener.onMapPositionChanged(oArgs.lat, oArgs.lon);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.currentPositionChanged): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		@JavascriptInterface
		public void currentLocalAreaChanged(String strJson)
		{
			try
			{
				Gson oGson = new Gson();

				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.lat == null)
					throw new IllegalArgumentException("Missing argument (lat)");

				if (oArgs.lon == null)
					throw new IllegalArgumentException("Missing argument (lon)");

				if (oArgs.zoom == null)
					throw new IllegalArgumentException("Missing argument (zoom)");

				if (oArgs.name == null)
					throw new IllegalArgumentException("Missing argument (name)");

				if (oArgs.adArea == null)
					throw new IllegalArgumentException("Missing argument (adArea)");

				if (oArgs.displayName == null)
					throw new IllegalArgumentException("Missing argument (displayName)");

				miEventListener.onLocalAreaChanged(
					oArgs.lat, 
					oArgs.lon, 
					oArgs.zoom, 
					oArgs.name, 
					oArgs.adArea,
					oArgs.displayName);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.currentLocalAreaChanged): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		@JavascriptInterface
		public void currentZoomLevelChanged(String strJson)
		{
			try
			{
				Gson oGson = new Gson();

				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.zoom == null)
					throw new IllegalArgumentException("Missing argument (zoom)");

				miEventListener.onZoomLevelChanged(oArgs.zoom);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.currentZoomLevelChanged): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		@JavascriptInterface
		public void userPositionChanged(String strJson)
		{
			try
			{
				Gson oGson = new Gson();

				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.lat == null)
					throw new IllegalArgumentException("Missing argument (lat)");

				if (oArgs.lon == null)
					throw new IllegalArgumentException("Missing argument (lon)");

				miEventListener.onUserLocationChanged(oArgs.lat, oArgs.lon);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.userPositionChanged): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		@JavascriptInterface
		public void mapClicked(String strJson)
		{
			try
			{
				Gson oGson = new Gson();

				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.lat == null)
					throw new IllegalArgumentException("Missing argument (lat)");

				if (oArgs.lon == null)
					throw new IllegalArgumentException("Missing argument (lon)");

				if (oArgs.zoom == null)
					throw new IllegalArgumentException("Missing argument (zoom)");

				miEventListener.onMapClicked(oArgs.lat, oArgs.lon, oArgs.zoom);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.mapClicked): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}
		
		@JavascriptInterface
		public void trafficDataRefreshed(String strJson)
		{
			try
			{
				// The flag is set before the payload is parsed, so even a malformed first message
				// counts as loaded: it stops the timeout from reporting an error and lets
				// setGpsEnabled send commands.
				if (!mbSentOnMapLoadedEvent)
				{
					// send onMapLoaded only once, when the first traffic data arrives
					
					mbSentOnMapLoadedEvent = true;
					miEventListener.onMapLoaded();
				}

				Gson oGson = new Gson();
				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.updateTimestamp == null)
					throw new IllegalArgumentException("Missing argument (updateTimestamp)");

				if (oArgs.id == null)
					throw new IllegalArgumentException("Missing argument (id)");

				if (oArgs.rootPath == null)
					throw new IllegalArgumentException("Missing argument (rootpath)");

				if (oArgs.maxDataAgeMS == null)
					throw new IllegalArgumentException("Missing argument (maxDataAgeMS)");

				if (oArgs.region == null)
					throw new IllegalArgumentException("Missing argument (region)");

				if (oArgs.path == null)
					throw new IllegalArgumentException("Missing argument (path)");

				if (oArgs.cacheBuster == null)
					throw new IllegalArgumentException("Missing argument (cacheBuster)");

				if (oArgs.updateTime == null)
					throw new IllegalArgumentException("Missing argument (updateTime)");

				if (oArgs.version == null)
					throw new IllegalArgumentException("Missing argument (version)");

				// All nine fields are required; if any one is missing, the whole event is dropped,
				// though onMapLoaded may already have fired above.
				miEventListener.onTrafficDataRefreshed(
					oArgs.updateTimestamp, 
					oArgs.id, 
					oArgs.rootPath, 
					oArgs.maxDataAgeMS, 
					oArgs.region, 
					oArgs.path, 
					oArgs.cacheBuster, 
					oArgs.updateTime,
					oArgs.version);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.trafficDataRefreshed): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}
		
		@JavascriptInterface
		public void followUserChanged(String strJson)
		{
			try
			{
				Gson oGson = new Gson();
				EventArgs oArgs = oGson.fromJson(strJson, EventArgs.class);

				if (oArgs == null)
					throw new IllegalArgumentException("Failed to parse json arguments");

				if (oArgs.follow == null)
					throw new IllegalArgumentException("Missing argument (follow)");

				miEventListener.onFollowUserChanged(oArgs.follow);
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.followUserChanged): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		@JavascriptInterface
		public void changeRegion(String strJson)
		{
			try
			{
				// The payload is never parsed, so any JSON, even malformed, triggers the callback.
				miEventListener.onChangeRegion();
			}
			catch (Exception x)
			{
				Util.log("Exception (MapView.MessageHandler.changeRegion): " + x.getMessage() + " (json=" + strJson + ")");
			}
		}

		/**
		 * A union of every event's fields. Gson sets only the keys present, and the boxed types
		 * keep absent ones null, so the checks can tell a missing value from zero or false.
		 */
		private class EventArgs
		{		
			public Float lat;
			public Float lon;
			public Integer zoom;
			public String name;
			public String adArea;
			public String displayName;
			public String updateTimestamp;
			public String id;
			public String rootPath;
			public Integer maxDataAgeMS;
			public String region;
			public String path;	
			public Integer cacheBuster;
			public Long updateTime;
			public Integer version;
			public Boolean follow;

			/**
			 * Logs every field, absent ones as null.
			 */
			public void Dump()
			{
				Util.log("lat: " + lat);
				Util.log("lon: " + lon);
				Util.log("zoom: " + zoom);
				Util.log("name: " + name);
				Util.log("adArea: " + adArea);
				Util.log("displayName: " + displayName);
				Util.log("updateTimestamp: " + updateTimestamp);
				Util.log("id: " + id);
				Util.log("rootPath: " + rootPath);
				Util.log("maxDataAgeMS: " + maxDataAgeMS);
				Util.log("region: " + region);
				Util.log("path: " + path);
				Util.log("cacheBuster: " + cacheBuster);
				Util.log("updateTime: " + updateTime);				
				Util.log("version: " + version);
				Util.log("follow: " + follow);
			}
		}
	}

	/**
	 * Last touch position in pixels relative to this view, as MotionEvent.getX reports it; 0 until
	 * the first touch.
	 */
	public float getTouchX()
	{
		return mfTouchX;
	}

	public float getTouchY()
	{
		return mfTouchY;
	}
}
