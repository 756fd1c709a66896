/*
 * Covers the settings screen and its debug screen: switches that take effect at once, the version
 * and sign-in area, the hidden debug section, and the menu shared by the screens. Changes reach
 * the running map either through intents passed to onNewIntent or through page calls read back
 * from the map's last loaded URL. Debug values are saved through Settings, so the next download
 * uses them. tap clicks the version text, which is what unlocks the debug section.
 */
package com.zalriria.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class SettingsTest extends AppTestBase {

    private static void tap(SettingsActivity settings, int times) {
        for (int i = 0; i < times; i++)
            settings.findViewById(R.id.textVersionInfo).performClick();
    }

    @Test
    public void settingsApplyAtOnceShowTheNewVersionAndReloadTheMap() throws Exception {
        MapActivity map = startMap();
        // The map start fetches version info; settings opens only once an update is known, so its
        // version text and update button are complete.
        waitFor(() -> Settings.getVersionInfo().isUpdateAvailable());
        menu(map, R.id.menu_settings);
        SettingsActivity settings = (SettingsActivity) next(map);

        CheckBox track = (CheckBox) settings.findViewById(R.id.checkTrackInBackground);
        // Each click flips the stored value, and turning tracking off also tells the running map
        // to drop gps.
        track.performClick();
        assertTrue(Settings.getTrackInBackground());
        track.performClick();
        assertFalse(Settings.getTrackInBackground());
        assertEquals("javascript:zalriria.publish('setMap', {gps:false})", shadowOf(map.getMapView()).getLastLoadedUrl());

        // Keep screen on sets the window flag on this screen right away.
        settings.findViewById(R.id.checkKeepScreenOn).performClick();
        assertTrue(Settings.getKeepScreenOn());
        assertTrue((settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertTrue(((TextView) settings.findViewById(R.id.textVersionInfo)).getText().toString().contains("4.1.0"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnUpdate).getVisibility());
        assertEquals("Not signed in", ((TextView) settings.findViewById(R.id.textMyZalririaUser)).getText().toString());
        settings.findViewById(R.id.btnSignIn).performClick();
        assertEquals(LoginActivity.class, next(settings).getClass());

        // Reload map finishes settings and hands the map an intent that clears its cache and
        // reloads the saved region.
        findText(settings.getWindow().getDecorView(), "Reload map").performClick();
        Intent reload = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());
        map.onNewIntent(reload);
        assertTrue(shadowOf(map.getMapView()).wasClearCacheCalled());
        assertTrue(shadowOf(map.getMapView()).getLastLoadedUrl().contains("/map/?region=north-bay"));
    }

    @Test
    @Config(instrumentedPackages = "com.zalriria.mobile")
    public void fiveTapsWithinTenSecondsRevealTheDebugSection() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, null);
        View debug = settings.findViewById(R.id.layoutDebug);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        tap(settings, 4);
        // After this wait the first four taps are over ten seconds old and no longer count, so the
        // next four leave the section hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        tap(settings, 4);
        assertEquals(View.INVISIBLE, debug.getVisibility());
        // The fifth tap inside the window reveals the debug section.
        tap(settings, 1);
        assertEquals(View.VISIBLE, debug.getVisibility());
    }

    @Test
    public void debugSettingsAreSavedAndUsedByTheNextDownload() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, null);
        // Five quick taps unlock the debug section and its button.
        tap(settings, 5);
        findText(settings.findViewById(R.id.layoutDebug), "Debug settings").performClick();
        DebugSettingsActivity debug = (DebugSettingsActivity) next(settings);
        TextView host = (TextView) debug.findViewById(R.id.textHost);
        // The debug screen shows the host in use, with SSL off.
        assertEquals("127.0.0.1:" + server.getPort(), host.getText().toString());
        assertFalse(((CheckBox) debug.findViewById(R.id.checkSsl)).isChecked());

        // localhost names the same server, so the later download still succeeds and its logged URL
        // proves the new host was used.
        host.setText("localhost:" + server.getPort());
        ((CheckBox) debug.findViewById(R.id.checkLogUrls)).setChecked(true);
        findText(debug.getWindow().getDecorView(), "Save").performClick();
        assertTrue(debug.isFinishing());

        Activity text = start(TextFileActivity.class,
            new Intent().putExtra(TextFileActivity.EXTRA_URL, Settings.getTermsOfUseUrl()));
        waitFor(() -> ((TextView) text.findViewById(R.id.textFile)).length() > 0);
        // With URL logging on, the download's URL is logged under the Zalriria tag.
        assertTrue(ShadowLog.getLogsForTag("Zalriria").stream()
            .anyMatch(log -> log.msg.equals("http://localhost:" + server.getPort() + "/terms.txt")));
    }

    @Test
    public void commonMenuOpensEachScreenAndHomeReturnsToTheMap() throws Exception {
        // Minimal details JSON, enough for the screen to start with empty lists.
        Intent intent = new Intent().putExtra(MapDetailActivity.EXTRA_JSON, "{time:'', incidents:[], freeways:[], cameras:[]}")
            .putExtra(MapDetailActivity.EXTRA_REFRESH_URL, Settings.getMapDetailsUrl(1, 1, 12));
        Activity activity = start(MapDetailActivity.class, intent);
        // Routes and sign-in both open the login screen.
        int[] items = { R.id.menu_routes, R.id.menu_change_city, R.id.menu_login, R.id.menu_settings };
        Class<?>[] screens = { LoginActivity.class, ChangeCityActivity.class, LoginActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            menu(activity, items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Privacy and terms open the text screen with their own URLs.
        menu(activity, R.id.menu_privacy);
        assertEquals(Settings.getPrivacyPolicyUrl(),
            shadowOf(activity).getNextStartedActivity().getStringExtra(TextFileActivity.EXTRA_URL));
        menu(activity, R.id.menu_terms);
        assertEquals(Settings.getTermsOfUseUrl(),
            shadowOf(activity).getNextStartedActivity().getStringExtra(TextFileActivity.EXTRA_URL));

        ((View) activity.findViewById(android.R.id.home).getParent().getParent()).performClick();
        // Idling lets the home click's up navigation run; it must start the map with CLEAR_TOP and
        // finish this screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(activity.isFinishing());
    }
}
