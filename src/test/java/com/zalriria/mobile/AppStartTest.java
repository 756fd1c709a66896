/*
 * Starts the map from a cold state and checks the splash, the map URL built from Settings, the
 * JavaScript request sent when the page finishes, and the screen shown after the first traffic
 * data event. Native graphics mode is there so that drawing the window produces real pixels for
 * the saved image.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The start: the launcher activity through ZalririaApplication, the map page's first event, and a
 * screenshot of the map screen in target/map.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void startsTheMapAndShowsItOnTheFirstTrafficData() throws Exception {
        Field splashDisplayed = MapActivity.class.getDeclaredField("GmbSplashDisplayed");
        splashDisplayed.setAccessible(true);
        // The static flag is set to false so the splash is shown on this start, whatever an
        // earlier start in the same run left behind.
        splashDisplayed.set(null, false);
        MapActivity activity = start(MapActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup splash = (ViewGroup) activity.findViewById(R.id.layoutSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        assertTrue(activity.getApplication() instanceof ZalririaApplication);
        assertSame(activity, ((ZalririaApplication) activity.getApplication()).getMapActivity());
        MapView mapView = activity.getMapView();
        // The base class turned SSL off, so the map URL starts with http and the server's port.
        assertTrue(shadowOf(mapView).getLastLoadedUrl().startsWith(
            "http://127.0.0.1:" + server.getPort() + "/map/?region="));
        assertFalse(ShadowLog.getLogsForTag("Census").isEmpty());

        // Finishing the page makes the map ask it for current traffic data through the loaded
        // JavaScript URL.
        mapView.getWebViewClient().onPageFinished(mapView, shadowOf(mapView).getLastLoadedUrl());
        assertEquals("javascript:zalriria.get('trafficData', 'current', null, 'trafficDataRefreshed')",
            shadowOf(mapView).getLastLoadedUrl());
        pageEvent(mapView, "trafficDataRefreshed", TRAFFIC_DATA);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutSplash).getVisibility());
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The text comes from the updateTimestamp field of TRAFFIC_DATA.
        assertNotNull(findText(activity.getWindow().getDecorView(), "Updated 4:05 PM"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view, and the whole window is drawn into
        // it before being written as PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/map.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
