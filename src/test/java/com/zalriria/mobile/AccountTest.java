/*
 * Drives the sign-in, route and ad screens end to end against the in-process server that the base
 * class starts, reading the results back from Settings, views, menus and dialogs. Accounts are set
 * paid or unpaid on the server before each step, and signedInPaid skips the login screen where a
 * test needs no sign-in. Failures are brought on by moving the host setting: a "/privacy.txt?"
 * suffix makes each API path land after the '?', so the server answers with privacy text instead
 * of JSON, and freePort gives a port where nobody listens.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

    /**
     * Starts a fresh login screen each time and returns right after the click, so the caller has
     * to wait for the answer itself.
     */
    private static LoginActivity signIn(String name, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.txtLoginName)).setText(name);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    private static String alertMessage(LoginActivity login) {
        // The test takes the sign-in button being enabled again as the sign that the request is
        // over.
        waitFor(() -> login.findViewById(R.id.btnSignIn).isEnabled());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Every failed sign-in is expected to empty the password field before the alert is read.
        assertEquals("", ((TextView) login.findViewById(R.id.txtPassword)).getText().toString());
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void signingInToAPaidAccountStoresItReopensTheMapAndSwitchesMenuAndAds() throws Exception {
        // Marked paid before the map starts, so the server's account answer reports the account as
        // active.
        server.setPaid("paula", true);
        MapActivity map = startMap();
        menu(map, R.id.menu_login);
        assertEquals(LoginActivity.class, next(map).getClass());

        LoginActivity login = signIn("paula", "secret");
        // The login screen finishes only after a successful answer has been stored.
        waitFor(login::isFinishing);
        // The id has the "u-" form that signedInPaid also stores.
        assertEquals("u-paula", Settings.getUserId());
        assertTrue(Settings.getUserIsActive());
        MapActivity reopened = (MapActivity) next(login);
        assertEquals("Sign out", optionsMenu(reopened).findItem(R.id.menu_login).getTitle().toString());
        assertEquals(View.GONE, reopened.findViewById(R.id.adView).getVisibility());

        // The same menu item now signs out: the flag is cleared while the name stays for the next
        // sign-in.
        menu(reopened, R.id.menu_login);
        assertFalse(Settings.getUserIsActive());
        assertEquals("paula", Settings.getUserName());
        assertEquals("Sign in", optionsMenu(reopened).findItem(R.id.menu_login).getTitle().toString());
        // Polled, because the ad view turns visible only after work queued on the main looper has
        // run.
        waitFor(() -> reopened.findViewById(R.id.adView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void signInFailuresShowTheirAlertAndClearThePassword() throws Exception {
        // The account exists but is unpaid, so its id is still stored, with the flag false,
        // alongside the expired alert.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_login_error_msg_expired), alertMessage(signIn("una", "pw")));
        assertEquals("u-una", Settings.getUserId());
        assertFalse(Settings.getUserIsActive());

        // The login request now fetches privacy text, which is not an account answer, so the
        // general error shows.
        Settings.putHost("127.0.0.1:" + server.getPort() + "/privacy.txt?");
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_login_error_msg_general), alertMessage(signIn("una", "pw")));

        // Nothing listens on this port, so the connection fails and the same general error shows.
        Settings.putHost("127.0.0.1:" + freePort());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_login_error_msg_general), alertMessage(signIn("una", "pw")));
    }

    @Test
    public void routesListTheActiveAndAllRoutesAndRetryAfterAnError() throws Exception {
        // Signed out first, so the routes item sends the user to the login screen instead of the
        // list.
        Settings.logout();
        MapActivity map = startMap();
        menu(map, R.id.menu_routes);
        assertEquals(LoginActivity.class, next(map).getClass());

        // Stored directly, which makes the routes item open the list on the next pick.
        signedInPaid("rita");
        menu(map, R.id.menu_routes);
        RouteListActivity routes = (RouteListActivity) next(map);
        ListView list = routes.getListView();
        waitFor(() -> list.getAdapter().getCount() == 5);
        View active = list.getAdapter().getView(1, null, list);
        assertEquals("Home to work", ((TextView) active.findViewById(R.id.textRouteName)).getText().toString());
        assertTrue(((TextView) active.findViewById(R.id.textRouteTravelTime)).getText().toString().endsWith(" min"));
        assertTrue(((TextView) active.findViewById(R.id.textRouteLengthMiles)).getText().toString().endsWith(" mi"));
        int color = ((GradientDrawable) active.findViewById(R.id.textRouteTravelTime).getBackground()).getColor().getDefaultColor();
        // The background colour of the travel time must differ from the one Util.getSpeedColor
        // gives for 1.0.
        assertNotEquals(Util.getSpeedColor(1.0f), color);
        assertEquals(View.INVISIBLE, routes.findViewById(R.id.textNoRoutes).getVisibility());

        // Clicking row 4 must start the summary with route id 2 and that route's name as extras.
        shadowOf(list).performItemClick(4);
        Intent summary = shadowOf(routes).getNextStartedActivity();
        assertEquals(2, summary.getIntExtra(RouteSummaryActivity.EXTRA_ROUTE_ID, 0));
        assertEquals("To the gym", summary.getStringExtra(RouteSummaryActivity.EXTRA_ROUTE_NAME));

        // A body that is not the routes' JSON fails like no answer, and the rows stay.
        Settings.putHost("127.0.0.1:" + server.getPort() + "/privacy.txt?");
        menu(routes, R.id.menu_refresh);
        waitFor(() -> routes.getString(R.string.msg_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, list.getAdapter().getCount());
        // The real host is restored before the next step.
        Settings.putHost("127.0.0.1:" + server.getPort());

        // An unpaid account makes the routes request fail and brings up the error layout; the
        // account is then made paid again so the Retry tap succeeds.
        server.setPaid("rita", false);
        RouteListActivity failing = start(RouteListActivity.class, null);
        waitFor(() -> failing.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        server.setPaid("rita", true);
        findText(failing.findViewById(R.id.layoutError), "Retry").performClick();
        waitFor(() -> failing.getListView().getAdapter().getCount() >= 5);
    }

    @Test
    public void routeSummaryListsSegmentsAndOpensTheRouteAtTheSegmentsRoad() throws Exception {
        signedInPaid("sam");
        Intent intent = new Intent().putExtra(RouteSummaryActivity.EXTRA_ROUTE_ID, 1)
            .putExtra(RouteSummaryActivity.EXTRA_ROUTE_NAME, "Home to work");
        RouteSummaryActivity summary = start(RouteSummaryActivity.class, intent);
        ListView list = summary.getListView();
        // Three rows: the title row, which shows the route name, and then the segments.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Home to work", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        View segment = list.getAdapter().getView(2, null, list);
        assertEquals("1st St to Ridge Rd", ((TextView) segment.findViewById(R.id.textSegmentRamps)).getText().toString());

        // A segment click opens the road screen with the route name as its title and the segment's
        // road selected.
        shadowOf(list).performItemClick(2);
        RoadActivity road = (RoadActivity) next(summary);
        assertEquals("Home to work", ((TextView) road.findViewById(R.id.textTitle)).getText().toString());
        ListView roadList = road.getListView();
        waitFor(() -> roadList.getAdapter().getCount() > 0);
        int selected = roadList.getSelectedItemPosition();
        assertEquals("Valley Freeway East", ((TextView) roadList.getAdapter().getView(selected, null, roadList)).getText().toString());

        // The privacy text is not summary JSON, so a fresh summary screen shows its error layout.
        Settings.putHost("127.0.0.1:" + server.getPort() + "/privacy.txt?");
        RouteSummaryActivity garbled = start(RouteSummaryActivity.class, intent);
        waitFor(() -> garbled.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aStoredAccountThatLapsedIsSignedOutWithTheExpiredAlert() throws Exception {
        signedInPaid("lee");
        server.setPaid("lee", false);
        // Built here so the test holds the controller and can pause and resume the screen itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Waits until the background account check has stored the inactive flag.
        waitFor(() -> !Settings.getUserIsActive());
        // The resume then sees a stored id whose flag is false, signs the account out and shows
        // the expired alert.
        controller.pause().resume();
        assertEquals("", Settings.getUserId());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.msg_account_expired_msg), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click queued, which starts the map.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MapActivity.class, next(controller.get()).getClass());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void adsShowWithASpacerRowUnlessTheAccountIsPaid() throws Exception {
        String json = "{time:'1:00 PM', incidents:[], freeways:[{id:5, postmile:1.0, name:'Coast Highway North'}], cameras:[]}";
        Intent intent = new Intent().putExtra(MapDetailActivity.EXTRA_JSON, json)
            .putExtra(MapDetailActivity.EXTRA_REFRESH_URL, Settings.getMapDetailsUrl(1, 1, 12));
        Activity unpaid = start(MapDetailActivity.class, intent);
        assertEquals("Ad", ((TextView) unpaid.findViewById(R.id.adView)).getText().toString());
        // The unpaid list has one more row than the paid one below, which is the spacer row that
        // goes with the ad.
        assertEquals(3, ((MapDetailActivity) unpaid).getListView().getAdapter().getCount());

        signedInPaid("pat");
        Activity paid = start(MapDetailActivity.class, intent);
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
        assertEquals(2, ((MapDetailActivity) paid).getListView().getAdapter().getCount());
    }

    @Test
    @Config(instrumentedPackages = "com.zalriria.mobile")
    public void adsLoadAtMostOncePerMinimumIntervalAndShowAgainOnSignOut() throws Exception {
        MapActivity map = startMap();
        View ad = map.findViewById(R.id.adView);
        // The main looper's clock is moved forward by this interval, so the next refresh is
        // allowed to load an ad.
        java.time.Duration interval = java.time.Duration.ofMillis(Settings.getMinMsBetweenAds());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(interval);
        pageEvent(map.getMapView(), "trafficDataRefreshed", TRAFFIC_DATA);
        // Each ad load writes one entry under the "AdView" tag, so the entry count serves as the
        // load count.
        int loads = ShadowLog.getLogsForTag("AdView").size();
        assertTrue(loads >= 1);
        signedInPaid("pat");
        pageEvent(map.getMapView(), "trafficDataRefreshed", TRAFFIC_DATA);
        assertEquals(View.GONE, ad.getVisibility());
        menu(map, R.id.menu_login);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Signing out shows the ad again but does not load a new one.
        assertEquals(loads, ShadowLog.getLogsForTag("AdView").size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(interval);
        pageEvent(map.getMapView(), "trafficDataRefreshed", TRAFFIC_DATA);
        // Another full interval followed by a refresh adds exactly one load.
        assertEquals(loads + 1, ShadowLog.getLogsForTag("AdView").size());
    }
}
