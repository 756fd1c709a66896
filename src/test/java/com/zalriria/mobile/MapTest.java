/*
 * Checks the map screen's start-up, its page events and its version gate against the local traffic
 * server. Page events are fed through pageEvent as if the page had published them, and their
 * effect is read back from the activities the map starts, from toasts, or from the URL a freshly
 * started map loads.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TimerTask;

public class MapTest extends AppTestBase {

    @Test
    public void initTimeoutWithoutTrafficDataShowsTheErrorPanelAndRetryReloads() throws Exception {
        MapActivity activity = start(MapActivity.class, null);
        MapView mapView = activity.getMapView();
        // The page-finished callback is invoked by hand, then the static init timeout task is
        // fetched by reflection and run at once instead of waiting for its timer.
        mapView.getWebViewClient().onPageFinished(mapView, shadowOf(mapView).getLastLoadedUrl());
        Field timeout = MapView.class.getDeclaredField("GmtaskInitTimeout");
        timeout.setAccessible(true);
        ((TimerTask) timeout.get(null)).run();
        // Without traffic data by the timeout, the error panel replaces the map.
        waitFor(() -> activity.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, mapView.getVisibility());

        View error = activity.findViewById(R.id.layoutError);
        // Retry hides the panel and reloads the map page with a region in its URL.
        findText(error, "Retry").performClick();
        waitFor(() -> error.getVisibility() == View.INVISIBLE);
        assertTrue(shadowOf(mapView).getLastLoadedUrl().contains("/map/?region="));
    }

    @Test
    public void pageEventsAreSavedAndAnIncompleteOneIsIgnored() throws Exception {
        MapActivity activity = startMap();
        MapView mapView = activity.getMapView();
        // This area event is complete and is stored; the position event with only lat and the
        // second area event lacking displayName are incomplete and must leave nothing saved.
        pageEvent(mapView, "currentLocalAreaChanged",
            "{lat:37.71, lon:-122.34, zoom:13, name:'lakeside', adArea:'nb', displayName:'Lakeside'}");
        pageEvent(mapView, "currentZoomLevelChanged", "{zoom:14}");
        pageEvent(mapView, "followUserChanged", "{follow:true}");
        pageEvent(mapView, "currentPositionChanged", "{lat:1.5}");
        pageEvent(mapView, "currentLocalAreaChanged", "{lat:2.5, lon:3.5, zoom:9, name:'x', adArea:'y'}");
        // changeRegion needs no fields and opens the city chooser.
        pageEvent(mapView, "changeRegion", "{}");
        assertEquals(ChangeCityActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new map builds its start URL from what was saved: the region of the first area event,
        // its coordinates, the later zoom 14 and follow true, with nothing from the incomplete
        // events.
        MapActivity restarted = start(MapActivity.class, null);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/map/?region=north-bay&lat=37.71&lon=-122.34&zoom=14&follow=true",
            shadowOf(restarted.getMapView()).getLastLoadedUrl());
    }

    @Test
    public void mapClickOpensDetailsOrTellsWhyNot() throws Exception {
        MapActivity activity = startMap();
        pageEvent(activity.getMapView(), "mapClicked", "{lat:37.78, lon:-122.40, zoom:12}");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The details JSON travels whole in the intent, along with the URL to refresh it from.
        assertTrue(intent.getStringExtra(MapDetailActivity.EXTRA_JSON).contains("Collision"));
        assertEquals(Settings.getMapDetailsUrl(37.78f, -122.40f, 12), intent.getStringExtra(MapDetailActivity.EXTRA_REFRESH_URL));

        // A point with no details yields a toast instead of a screen.
        pageEvent(activity.getMapView(), "mapClicked", "{lat:10.0, lon:10.0, zoom:12}");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_map_details_found), ShadowToast.getTextOfLatestToast());

        // An unused port makes the download fail: a network error toast and no started activity.
        Settings.putHost("127.0.0.1:" + freePort());
        pageEvent(activity.getMapView(), "mapClicked", "{lat:37.78, lon:-122.40, zoom:12}");
        waitFor(() -> activity.getString(R.string.msg_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The trailing ? turns the path the app appends into a query, so the server returns
        // privacy text that does not parse; the toast count is compared because the expected
        // message equals the previous toast.
        Settings.putHost("127.0.0.1:" + server.getPort() + "/privacy.txt?");
        int toasts = ShadowToast.shownToastCount();
        pageEvent(activity.getMapView(), "mapClicked", "{lat:37.78, lon:-122.40, zoom:12}");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMinimumVersionAboveTheInstalledOneShowsTheUpdatePanelOnTheNextStart() throws Exception {
        // The higher minimum version is noticed on this start and stored; it is reset in finally
        // so later tests see the usual value.
        server.setMinVersionCode(60);
        try {
            start(MapActivity.class, null);
            waitFor(() -> Settings.getVersionInfo().isUpdateRequired());
        } finally {
            server.setMinVersionCode(40);
        }
        // The update panel appears on the next start, hides the map, and names both versions.
        MapActivity activity = start(MapActivity.class, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutUpdateRequired).getVisibility());
        assertEquals(View.INVISIBLE, activity.getMapView().getVisibility());
        String text = ((TextView) activity.findViewById(R.id.textVersionInfo)).getText().toString();
        assertTrue(text, text.contains("4.0.2") && text.contains("4.1.0"));

        // Update now opens the store page for the app's package.
        findText(activity.findViewById(R.id.layoutUpdateRequired), "Update now").performClick();
        assertEquals("market://details?id=com.zalriria.mobile",
            shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
