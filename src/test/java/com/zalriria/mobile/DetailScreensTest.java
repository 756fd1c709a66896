/*
 * Drives the map detail, incident, road and camera screens end to end against the local traffic
 * server inherited as server, checking what each screen lists, what each row opens and how each
 * recovers from a failed or unparseable download. The detail screen is reached the way a user
 * reaches it, through a mapClicked page event on the map, and its rows then launch the other three
 * screens, so most tests begin with openMapDetails. Failure cases point a screen at a port from
 * freePort, let it show its error panel, then start a TrafficServer on that port and press Retry,
 * stopping that server in a finally block.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

import trafficserver.TrafficServer;

public class DetailScreensTest extends AppTestBase {

    /** The detail screen for a map click at Mill St, opened as the map opens it. */
    private MapDetailActivity openMapDetails() throws Exception {
        MapActivity map = startMap();
        pageEvent(map.getMapView(), "mapClicked", "{lat:37.78, lon:-122.40, zoom:12}");
        // The detail screen is started only after the click's download, so the test waits for a
        // pending started activity before taking it with next.
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        return (MapDetailActivity) next(map);
    }

    /**
     * Returns the activity the click started; next is handed the list's own context, so the list
     * must sit in an activity.
     */
    private static Activity click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return next((Activity) list.getContext());
    }

    /**
     * Reads the whole body as one string: the \\A delimiter matches only at the start of input, so
     * next returns everything, and an empty body gives "" instead of throwing.
     */
    private static String fetch(String url) throws Exception {
        try (Scanner scanner = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    @Test
    public void mapDetailsListsSectionsPinsTheHeaderRefreshesAndOpensEachRow() throws Exception {
        MapDetailActivity activity = openMapDetails();
        PinnedHeaderListView list = (PinnedHeaderListView) activity.getListView();
        // Each of the three sections holds one row, so headers sit at 0, 2 and 4 and the clickable
        // rows at 1, 3 and 5.
        assertEquals("Incidents", rowText(list, 0));
        assertEquals("Collision", rowText(list, 1));
        assertEquals("Roads", rowText(list, 2));
        assertEquals("Coast Highway North", rowText(list, 3));
        assertEquals("Cameras", rowText(list, 4));
        assertEquals("Coast Highway North at Pier Ave", rowText(list, 5));
        assertTrue(list.configurePinnedHeader());

        // The refresh finishes in the background, and its end is detected by an Updated label
        // appearing in the window.
        menu(activity, R.id.menu_refresh);
        waitFor(() -> findText(activity.getWindow().getDecorView(), "Updated ") != null);

        // Row 1 opens incident 101, row 3 a road screen whose refresh URL carries road 5 and the
        // click's coordinates, and row 5 the camera image.
        Intent incident = click(list, 1).getIntent();
        assertEquals(101, incident.getIntExtra(IncidentActivity.EXTRA_ID, 0));
        assertEquals(Settings.getRoadDetailsUrl(5, 37.78f, -122.40f),
            click(list, 3).getIntent().getStringExtra(RoadActivity.EXTRA_REFRESH_URL));
        assertTrue(click(list, 5).getIntent().getStringExtra(CameraActivity.EXTRA_URL).endsWith("/camera/12.png"));
    }

    @Test
    public void incidentShowsItselfAndItsDetailsAndUpdatesAfterTheRefresh() throws Exception {
        MapDetailActivity details = openMapDetails();
        // The server time is read before the screen opens so that, with the read after it, it
        // brackets the screen's own download.
        String before = serverTime(Settings.getIncidentDetailsUrl(101));
        IncidentActivity activity = (IncidentActivity) click(details.getListView(), 1);
        assertEquals(R.drawable.ic_incident_moderate,
            shadowOf(((ImageView) activity.findViewById(R.id.imageIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Coast Hwy N at Mill St", ((TextView) activity.findViewById(R.id.textIncidentLocation)).getText().toString());
        ListView list = activity.getListView();
        // Waiting for all three detail rows ensures the download has finished before any text is
        // checked.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Two right lanes blocked.", rowText(list, 0));

        // The label shows the download's own time, not the incident's: the download lies between these two.
        String after = serverTime(Settings.getIncidentDetailsUrl(101));
        View decor = activity.getWindow().getDecorView();
        assertTrue(findText(decor, "Updated " + before) != null || findText(decor, "Updated " + after) != null);
    }

    private static String serverTime(String url) throws Exception {
        return JsonParser.parseString(fetch(url)).getAsJsonObject().get("time").getAsString();
    }

    @Test
    public void roadShowsColouredSpeedsOpensAtTheNearRowAndRetries() throws Exception {
        Intent intent = new Intent().putExtra(RoadActivity.EXTRA_REFRESH_URL, Settings.getRoadDetailsUrl(5, 37.78f, -122.40f));
        RoadActivity activity = start(RoadActivity.class, intent);
        PinnedHeaderListView list = (PinnedHeaderListView) activity.getListView();
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTitle).getVisibility());
        // The row above the near one is selected, so the pinned header covers it and not the near row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getSelectedItemPosition());
        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals("Mill St", rowText(list, 3));
        // The pinned header shows the section of row 2, and the near row, the second child, starts
        // at or below the header's bottom edge.
        View header = ((VectorAdapter) list.getAdapter()).getPinnedHeaderView();
        assertTrue(list.configurePinnedHeader());
        assertEquals("Harbor City", findText(header, "").getText().toString());
        assertTrue(list.getChildAt(1).getTop() >= header.getBottom());

        // Rows are built through the adapter to inspect their views: row 2 shows 22 mph against a
        // 65 limit plus an HOV speed, row 3 has no HOV speed and cannot be clicked, and clicking
        // row 2 opens a camera screen.
        View pier = list.getAdapter().getView(2, null, list);
        assertEquals(Util.getMphColor(22, 65),
            ((GradientDrawable) pier.findViewById(R.id.layoutMph).getBackground()).getColor().getDefaultColor());
        assertEquals(View.VISIBLE, pier.findViewById(R.id.layoutHovMph).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.layoutHovMph).getVisibility());
        assertFalse(list.getAdapter().isEnabled(3));
        assertEquals(CameraActivity.class, click(list, 2).getClass());

        // Nothing listens on this port, so the first download fails; only after the error panel
        // shows is a server started there for Retry to succeed.
        int port = freePort();
        RoadActivity failing = start(RoadActivity.class,
            new Intent().putExtra(RoadActivity.EXTRA_REFRESH_URL, "http://127.0.0.1:" + port + "/api/road?id=5&lat=37.7&lon=-122.3"));
        waitFor(() -> failing.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        TrafficServer later = new TrafficServer(port);
        try {
            findText(failing.findViewById(R.id.layoutError), "Retry").performClick();
            waitFor(() -> failing.getListView().getAdapter().getCount() > 0);
            assertEquals(View.INVISIBLE, failing.findViewById(R.id.layoutError).getVisibility());
        } finally {
            later.stop();
        }

        // Served text that is not road JSON also ends in the error panel.
        RoadActivity garbled = start(RoadActivity.class,
            new Intent().putExtra(RoadActivity.EXTRA_REFRESH_URL, "http://127.0.0.1:" + server.getPort() + "/privacy.txt"));
        waitFor(() -> garbled.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
    }

    @Test
    public void mapDetailsRefreshThatFailsToParseKeepsTheRowsAndANullListDoesNotCrash() {
        // Rows come from EXTRA_JSON while the refresh URL returns plain text, so the refresh fails
        // to parse, must toast a network error and must keep the row count.
        String json = "{time:'1:00 PM', incidents:[], freeways:[{id:5, postmile:1.0, name:'Coast Highway North'}], cameras:[]}";
        Intent intent = new Intent().putExtra(MapDetailActivity.EXTRA_JSON, json)
            .putExtra(MapDetailActivity.EXTRA_REFRESH_URL, "http://127.0.0.1:" + server.getPort() + "/privacy.txt");
        MapDetailActivity activity = start(MapDetailActivity.class, intent);
        int rows = activity.getListView().getAdapter().getCount();
        menu(activity, R.id.menu_refresh);
        waitFor(() -> activity.getString(R.string.msg_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(rows, activity.getListView().getAdapter().getCount());

        // With EXTRA_JSON of {} the lists are absent, yet the refresh still completes to an
        // Updated label.
        MapDetailActivity broken = start(MapDetailActivity.class, intent.putExtra(MapDetailActivity.EXTRA_JSON, "{}"));
        menu(broken, R.id.menu_refresh);
        waitFor(() -> findText(broken.getWindow().getDecorView(), "Updated ") != null);
    }

    @Test
    public void cameraShowsItsImageErrorPanelFirstAndAToastLater() throws Exception {
        // No server is on this port yet, so the first image load shows the error panel.
        int port = freePort();
        Intent intent = new Intent()
            .putExtra(CameraActivity.EXTRA_URL, "http://127.0.0.1:" + port + "/camera/12.png")
            .putExtra(CameraActivity.EXTRA_ROAD_NAME, "Coast Highway North")
            .putExtra(CameraActivity.EXTRA_DESCRIPTION, "at Pier Ave")
            .putExtra(CameraActivity.EXTRA_ORIENTATION, "Looking north")
            .putExtra(CameraActivity.EXTRA_PROVIDER, "Harbor County");
        CameraActivity activity = start(CameraActivity.class, intent);
        View error = activity.findViewById(R.id.layoutError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        ImageView image = (ImageView) activity.findViewById(R.id.imgCamera);

        TrafficServer later = new TrafficServer(port);
        try {
            findText(error, "Retry").performClick();
            waitFor(() -> image.getDrawable() != null);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals(View.INVISIBLE, error.getVisibility());
        } finally {
            later.stop();
        }
        // With the server stopped the refresh fails again, but with an image already shown the
        // failure is a toast and the panel stays hidden.
        menu(activity, R.id.menu_refresh);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_camera_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, error.getVisibility());
    }
}
