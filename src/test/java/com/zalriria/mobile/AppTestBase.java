package com.zalriria.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import trafficserver.TrafficServer;

/**
 * Runs the app under Robolectric against the traffic server stand-in, started in-process on a free
 * port; the host setting points at it with SSL off, as the debug settings screen sets it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static TrafficServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null)
            server = new TrafficServer(0);
        Settings.putHost("127.0.0.1:" + server.getPort());
        Settings.putSslEnabled(false);
        ShadowLog.clear();
    }

    /** Runs the main looper until the condition holds, while downloads finish on their threads. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            }
        }
        fail("condition not met in time");
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The activity that the given one started last, built and resumed as Android would. */
    static Activity next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            fail("no activity started");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(cls, intent);
        } catch (ClassNotFoundException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Picks an item of the common menu, as a tap on it does. */
    static void menu(Activity activity, int idItem) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, idItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The common menu as the action bar builds it for the activity. */
    static android.view.Menu optionsMenu(Activity activity) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Signs in as the login screen stores a paid account. */
    static void signedInPaid(String name) {
        server.setPaid(name, true);
        Settings.putUserName(name);
        Settings.putUserId("u-" + name);
        Settings.putUserIsActive(true);
    }

    /** The first TextView under the root whose text starts with the prefix, or null. */
    static TextView findText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The text of a list row: its first TextView's. */
    static String rowText(android.widget.ListView list, int position) {
        return findText(list.getAdapter().getView(position, null, list), "").getText().toString();
    }

    /** Sends an event to the map as the page does, through the interface it registered. */
    static void pageEvent(MapView mapView, String event, String json) throws Exception {
        Object handler = shadowOf(mapView).getJavascriptInterface("zalriria_message_handler");
        Method method = handler.getClass().getMethod(event, String.class);
        method.setAccessible(true);
        method.invoke(handler, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map, started and shown as after the page's first traffic data. */
    static MapActivity startMap() throws Exception {
        MapActivity activity = start(MapActivity.class, null);
        MapView mapView = activity.getMapView();
        mapView.getWebViewClient().onPageFinished(mapView, shadowOf(mapView).getLastLoadedUrl());
        pageEvent(mapView, "trafficDataRefreshed", TRAFFIC_DATA);
        return activity;
    }

    /** A port on 127.0.0.1 where nothing listens now. */
    static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static final String TRAFFIC_DATA = "{updateTimestamp:'4:05 PM', id:'t1', rootPath:'/data', maxDataAgeMS:60000,"
        + " region:'north-bay', path:'/data/north-bay', cacheBuster:7, updateTime:1765900000000, version:3}";
}
