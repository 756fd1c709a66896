/*
 * Exercises the city chooser, the text file screen and the start and stop reports every screen
 * logs. Both download screens are driven through their error panels first, by pointing the host or
 * URL at an unused port or at text that does not parse, then through Retry once the download can
 * succeed. Each keeps what it loaded, shown by reopening the screen when a download would fail.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import trafficserver.TrafficServer;

public class ScreensTest extends AppTestBase {

    @Test
    public void changeCityListsLocationsOnceAndReopensTheMapThere() throws Exception {
        // The location list lives in a static field that outlives the screen, so it is cleared
        // first to force a download.
        Field cache = ChangeCityActivity.class.getDeclaredField("sglistLocations");
        cache.setAccessible(true);
        cache.set(null, null);
        MapActivity map = startMap();
        Settings.putHost("127.0.0.1:" + freePort());
        ChangeCityActivity city = start(ChangeCityActivity.class, null);
        View error = city.findViewById(R.id.layoutError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Privacy text is served where locations are expected, so Retry fails again on parsing.
        Settings.putHost("127.0.0.1:" + server.getPort() + "/privacy.txt?");
        findText(error, "Retry").performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        Settings.putHost("127.0.0.1:" + server.getPort());
        findText(error, "Retry").performClick();
        ListView list = city.getListView();
        waitFor(() -> list.getAdapter() != null);
        // Row 0 is the GPS choice; the rest come from the server, with region headers such as
        // North Bay disabled.
        assertEquals("Follow my position (GPS)", rowText(list, 0));
        assertEquals("North Bay", rowText(list, 1));
        assertEquals("Lakeside", rowText(list, 3));
        assertFalse(list.getAdapter().isEnabled(1));

        // Picking a city finishes the chooser, and the intent it starts is handed to the running
        // map, which loads that city.
        shadowOf(list).performItemClick(3);
        assertTrue(city.isFinishing());
        map.onNewIntent(shadowOf(city).getNextStartedActivity());
        assertEquals(Settings.getMapUrl("lakeside"), shadowOf(map.getMapView()).getLastLoadedUrl());

        // With the host unreachable the chooser still lists at once, from the static cache.
        Settings.putHost("127.0.0.1:" + freePort());
        ChangeCityActivity again = start(ChangeCityActivity.class, null);
        shadowOf(again.getListView()).performItemClick(0);
        assertTrue(again.isFinishing());
        Intent gps = shadowOf(again).getNextStartedActivity();
        // A running map turns on following through a page call, while a map started with the same
        // intent puts follow in its start URL.
        map.onNewIntent(gps);
        assertEquals("javascript:zalriria.publish('setUser', {follow:true})", shadowOf(map.getMapView()).getLastLoadedUrl());
        assertTrue(shadowOf(start(MapActivity.class, gps).getMapView()).getLastLoadedUrl().endsWith("&follow=true"));
    }

    @Test
    public void privacyPolicyIsDownloadedAndShownWithRetryAfterAnError() throws Exception {
        int port = freePort();
        Intent intent = new Intent().putExtra(TextFileActivity.EXTRA_URL, "http://127.0.0.1:" + port + "/privacy.txt");
        TextFileActivity activity = start(TextFileActivity.class, intent);
        View error = activity.findViewById(R.id.layoutError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        TrafficServer later = new TrafficServer(port);
        try {
            findText(error, "Retry").performClick();
            TextView text = (TextView) activity.findViewById(R.id.textFile);
            waitFor(() -> text.length() > 0);
            assertTrue(text.getText().toString().startsWith("Privacy policy"));
        } finally {
            later.stop();
        }
        // The second screen shows the text although the server on that port is stopped, so the
        // first download was kept.
        TextFileActivity cached = start(TextFileActivity.class, intent);
        assertTrue(((TextView) cached.findViewById(R.id.textFile)).getText().toString().startsWith("Privacy policy"));
    }

    @Test
    public void eachScreenReportsItsStartAndStop() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.pause().stop();
        // Start is logged on setup and stop after pause and stop, in that order, under the
        // EasyTracker tag.
        assertEquals("activityStart SettingsActivity", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
        assertEquals("activityStop SettingsActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
    }
}
