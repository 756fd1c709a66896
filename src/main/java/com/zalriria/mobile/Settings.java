/*
 * Each accessor reads or writes one key of the same preferences file, and each put goes through an
 * edit finished with apply, so a get made right after sees the new value. Every URL starts from
 * getBaseUrl, which rebuilds scheme and host on each call, followed by a path and query values
 * passed through encode. Two background requests, verifyUser and VersionInfo.check, hand the
 * downloaded text to Gson and store the result only when it parses. The version answer is kept
 * twice: as raw JSON in the preferences, which init parses again, and as the parsed object in
 * GversionInfo.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.URLEncoder;

/**
 * The app's stored settings, kept in its SharedPreferences, and every server URL, built from the
 * host, SSL and URL-logging values of the debug settings screen. init must run first.
 */
public class Settings
  {
    private static final String DEFAULT_HOST = "www.traffic.example";
    /**
     * Used by getMapUrl when no position has been stored yet, together with the longitude and zoom
     * below.
     */
    private static final float DEFAULT_LAT = 37.5f;
    private static final float DEFAULT_LON = -122.0f;
    private static final int DEFAULT_ZOOM = 10;
    private static final long MIN_MS_BETWEEN_ADS = Util.MS_PER_MINUTE;
    /**
     * The long literal keeps the product of thirty and Util.MS_PER_SEC in long arithmetic.
     */
    private static final long MAP_INIT_TIMEOUT_MS = 30L*Util.MS_PER_SEC;

    /**
     * Null until init runs, so any accessor called earlier throws NullPointerException when it
     * dereferences it.
     */
    private static SharedPreferences GoPrefs;
    /**
     * With the "{}" default, Gson gives an object whose codes are 0 and whose strings are null, so
     * neither update check is true for a positive installed code.
     */
    private static VersionInfo GversionInfo;

    static void init ( Context context )
      {
        // MODE_PRIVATE keeps the file to this app, and every key below lives in this one file.
        GoPrefs = context.getSharedPreferences ("settings", Context.MODE_PRIVATE);
        // The last version answer is kept, so a start knows it before the next check returns.
        GversionInfo = parseVersionInfo (GoPrefs.getString ("versionInfo", "{}"));
      }

    // ===========================================================================
    // ACCOUNT
    // ===========================================================================

    public static String getUserName ()
      {
        // An empty string, not null, means no account, which is why callers test the length.
        return (GoPrefs.getString ("userName", ""));
      }

    public static void putUserName (String strUserName)
      {
        GoPrefs.edit ().putString ("userName", strUserName).apply ();
      }

    public static String getUserId ()
      {
        return (GoPrefs.getString ("userId", ""));
      }

    public static void putUserId (String strUserId)
      {
        GoPrefs.edit ().putString ("userId", strUserId).apply ();
      }

    public static boolean getUserIsActive ()
      {
        // Defaults to false, so a fresh install counts as unpaid and showAds returns true.
        return (GoPrefs.getBoolean ("userIsActive", false));
      }

    public static void putUserIsActive (boolean bActive)
      {
        GoPrefs.edit ().putBoolean ("userIsActive", bActive).apply ();
      }

    /**
     * The name stays, to fill in the login field next time.
     */
    public static void logout ()
      {
        // Afterwards getUserId returns "" and getUserIsActive false, the same as on a fresh
        // install.
        GoPrefs.edit ().remove ("userId").remove ("userIsActive").apply ();
      }

    /**
     * Asks the server in the background whether the stored account is still active and stores the
     * answer; ActionManager.onResume signs a lapsed account out. No answer changes nothing.
     */
    public static void verifyUser ()
      {
        // Captured before the request, so the answer can be compared with whichever account is
        // stored when it arrives.
        final String strUserId = getUserId ();
        // Without a stored id no request is made and the active flag keeps its value.
        if (strUserId.length () > 0)
          {
            new HttpTextDownloader ()
              {
                @Override
                protected void onPostExecute (String strJson)
                  {
                    try
                      {
                        // Gson returns null for empty text and throws on text that is not JSON, so
                        // only a parsed body reaches the store; a body without "active" parses as
                        // false and marks the account inactive.
                        Account account = new Gson ().fromJson (strJson, Account.class);
                        // An answer for an account that has since signed out is dropped.
                        if ((account != null) && strUserId.equals (getUserId ()))
                          putUserIsActive (account.active);
                      }
                    catch (Exception x)
                      {
                        // Only logged, so a garbled answer leaves the stored flag as it was.
                        Util.log ("Exception (Settings.verifyUser): " + x.getMessage ());
                      }
                  }
              }.execute (getBaseUrl () + "/api/account?user=" + encode (strUserId));
          }
      }

    private static class Account
      {
        /**
         * Filled by field name from the answer's "active" member, and false when the member is
         * absent.
         */
        boolean active;
      }

    // ===========================================================================
    // ADS, SCREEN AND GPS
    // ===========================================================================

    /**
     * A paid (active) account sees no ads.
     */
    public static boolean showAds ()
      {
        // Reads the stored flag on every call, so signing in or out changes the result at once.
        return (!getUserIsActive ());
      }

    public static long getMinMsBetweenAds ()
      {
        return (MIN_MS_BETWEEN_ADS);
      }

    public static boolean getKeepScreenOn ()
      {
        return (GoPrefs.getBoolean ("keepScreenOn", false));
      }

    /**
     * Only stores the value; ActionManager.putKeepScreenOn also applies it to the window.
     */
    static void _putKeepScreenOn (boolean bKeepScreenOn)
      {
        // Uses the same key that getKeepScreenOn reads, with false as its default there.
        GoPrefs.edit ().putBoolean ("keepScreenOn", bKeepScreenOn).apply ();
      }

    public static boolean getTrackInBackground ()
      {
        return (GoPrefs.getBoolean ("trackInBackground", false));
      }

    public static void putTrackInBackground (boolean bTrackInBackground)
      {
        GoPrefs.edit ().putBoolean ("trackInBackground", bTrackInBackground).apply ();
      }

    // ===========================================================================
    // MAP STATE
    // ===========================================================================

    public static void putMapPosition (float lat, float lon)
      {
        // Both values go in one edit, so they are applied together.
        GoPrefs.edit ().putFloat ("lat", lat).putFloat ("lon", lon).apply ();
      }

    public static void putZoom (int iZoom)
      {
        GoPrefs.edit ().putInt ("zoom", iZoom).apply ();
      }

    public static void putRegion (String strRegion)
      {
        GoPrefs.edit ().putString ("region", strRegion).apply ();
      }

    public static void putFollowUser (boolean bFollow)
      {
        GoPrefs.edit ().putBoolean ("followUser", bFollow).apply ();
      }

    /**
     * A sub-region opens the map there; without one the map reopens where it was left.
     */
    public static String getMapUrl (String strSubRegion)
      {
        // A null or empty sub-region falls through to the stored position; "a b" gives
        // "/map/?subRegion=a+b", since URLEncoder turns a space into '+'.
        if ((strSubRegion != null) && (strSubRegion.length () > 0))
          return (getBaseUrl () + "/map/?subRegion=" + encode (strSubRegion));

        // With nothing stored this yields "region=&lat=37.5&lon=-122.0&zoom=10&follow=false",
        // because float values are appended through their default string form.
        return (getBaseUrl () + "/map/?region=" + encode (GoPrefs.getString ("region", ""))
            + "&lat=" + GoPrefs.getFloat ("lat", DEFAULT_LAT)
            + "&lon=" + GoPrefs.getFloat ("lon", DEFAULT_LON)
            + "&zoom=" + GoPrefs.getInt ("zoom", DEFAULT_ZOOM)
            + "&follow=" + GoPrefs.getBoolean ("followUser", false));
      }

    public static long getMapInitTimeoutMs ()
      {
        return (MAP_INIT_TIMEOUT_MS);
      }

    // ===========================================================================
    // SERVER ADDRESS
    // ===========================================================================

    /**
     * The host as entered, with a port when one was given, but without the scheme.
     */
    public static String getBareHost ()
      {
        // Returned verbatim; whatever follows the host in the stored text ends up ahead of every
        // path that getBaseUrl's callers append.
        return (GoPrefs.getString ("host", DEFAULT_HOST));
      }

    public static void putHost (String strHost)
      {
        GoPrefs.edit ().putString ("host", strHost).apply ();
      }

    public static boolean getSslEnabled ()
      {
        // SSL is on unless it has been switched off, so a fresh install builds https URLs.
        return (GoPrefs.getBoolean ("sslEnabled", true));
      }

    public static void putSslEnabled (boolean bSslEnabled)
      {
        GoPrefs.edit ().putBoolean ("sslEnabled", bSslEnabled).apply ();
      }

    public static boolean getLogUrls ()
      {
        return (GoPrefs.getBoolean ("logUrls", false));
      }

    public static void putLogUrls (boolean bLogUrls)
      {
        GoPrefs.edit ().putBoolean ("logUrls", bLogUrls).apply ();
      }

    private static String getBaseUrl ()
      {
        return ((getSslEnabled () ? "https://" : "http://") + getBareHost ());
      }

    private static String encode (String strValue)
      {
        try
          {
            // Form encoding keeps values from breaking the query: '&' becomes %26 and '=' becomes
            // %3D. Java always supports UTF-8, so a null value, which throws NullPointerException,
            // is what reaches the catch.
            return (URLEncoder.encode (strValue, "UTF-8"));
          }
        catch (Exception x)
          {
            // The caught exception's message is handed on through Util.fail, and whatever that
            // returns is thrown from here.
            throw Util.fail ("Exception (Settings.encode): " + x.getMessage ());
          }
      }

    // ===========================================================================
    // URLS
    // ===========================================================================

    public static String getLocationsUrl ()
      {
        return (getBaseUrl () + "/api/locations");
      }

    public static String getIncidentDetailsUrl (int idIncident)
      {
        // The int is appended as plain decimal digits, so it needs no encoding.
        return (getBaseUrl () + "/api/incident?id=" + idIncident);
      }

    public static String getLoginUrl (String strName, String strPassword)
      {
        return (getBaseUrl () + "/api/login?name=" + encode (strName) + "&password=" + encode (strPassword));
      }

    public static String getMapDetailsUrl (float lat, float lon, int iZoom)
      {
        // Floats are appended through their string form, so 1 becomes "1.0".
        return (getBaseUrl () + "/api/mapdetails?lat=" + lat + "&lon=" + lon + "&zoom=" + iZoom);
      }

    public static String getRoadDetailsUrl (int idRoad, float lat, float lon)
      {
        return (getBaseUrl () + "/api/road?id=" + idRoad + "&lat=" + lat + "&lon=" + lon);
      }

    /**
     * The signed-in account's routes.
     */
    public static String getRoutesUrl ()
      {
        // When nobody is signed in the id is "", which gives an empty "user=" value.
        return (getBaseUrl () + "/api/routes?user=" + encode (getUserId ()));
      }

    public static String getRouteSummaryUrl (int idRoute)
      {
        return (getBaseUrl () + "/api/routesummary?user=" + encode (getUserId ()) + "&id=" + idRoute);
      }

    public static String getRouteDetailsUrl (int idRoute)
      {
        return (getBaseUrl () + "/api/routedetails?user=" + encode (getUserId ()) + "&id=" + idRoute);
      }

    public static String getPrivacyPolicyUrl ()
      {
        return (getBaseUrl () + "/privacy.txt");
      }

    public static String getTermsOfUseUrl ()
      {
        return (getBaseUrl () + "/terms.txt");
      }

    public static String getComScoreAccountId ()
      {
        return ("zalriria");
      }

    public static String getComScorePublisherSecret ()
      {
        return ("");
      }

    // ===========================================================================
    // VERSION
    // ===========================================================================

    public static VersionInfo getVersionInfo ()
      {
        // Null only when the stored text failed to parse in init.
        return (GversionInfo);
      }

    private static VersionInfo parseVersionInfo (String strJson)
      {
        VersionInfo versionInfo = null;

        try
          {
            // Gson returns null for null or empty text and throws on malformed text; the catch
            // turns that into null too, so callers need only one check.
            versionInfo = new Gson ().fromJson (strJson, VersionInfo.class);
          }
        catch (Exception x)
          {
            Util.log ("Exception (Settings.parseVersionInfo): " + x.getMessage ());
          }

        return (versionInfo);
      }

    /**
     * The latest and the minimum version as the server last gave them, against the installed one.
     * Gson fills the fields by name from the version URL's answer.
     */
    public static class VersionInfo
      {
        /**
         * The private fields are filled by Gson through reflection, using the field names as the
         * JSON keys.
         */
        private int latestVersionCode;
        private String latestVersionName;
        private int minVersionCode;
        private String latestMsg;

        /**
         * Fetches the versions in the background and stores them; the screens read them on their
         * next start or resume.
         */
        public void check (Activity activity)
          {
            new HttpTextDownloader ()
              {
                @Override
                protected void onPostExecute (String strJson)
                  {
                    // A failed download or a garbled body gives null here, which keeps both the
                    // cached object and the stored JSON unchanged.
                    VersionInfo versionInfo = parseVersionInfo (strJson);
                    if (versionInfo != null)
                      {
                        // The raw text is stored rather than the object, so init can parse it
                        // again on the next start.
                        GoPrefs.edit ().putString ("versionInfo", strJson).apply ();
                        GversionInfo = versionInfo;
                      }
                  }
              }.execute (getBaseUrl () + "/api/version");
          }

        public boolean isUpdateRequired ()
          {
            // Strictly less than: installed 41 against minimum 42 is required, but 42 against 42
            // is not.
            return (com.quasalio.whitelabel.BuildConfig.VERSION_CODE < minVersionCode);
          }

        public boolean isUpdateAvailable ()
          {
            // Same comparison as isUpdateRequired, made against the latest code instead of the
            // minimum.
            return (com.quasalio.whitelabel.BuildConfig.VERSION_CODE < latestVersionCode);
          }

        public String getInstalledVersionName ()
          {
            return (com.quasalio.whitelabel.BuildConfig.VERSION_NAME);
          }

        public String getLatestVersionName ()
          {
            return (latestVersionName);
          }

        public String getLatestMsg ()
          {
            return (latestMsg);
          }
      }

  }
