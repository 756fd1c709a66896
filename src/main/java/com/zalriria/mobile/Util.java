/*
 * Static helpers shared by the screens: time constants, speed text and colour lookup, view and
 * intent-extra lookups that fail loudly, alert, toast and date formatting, a spinning animation,
 * incident icons, opening the app store page, and logging under one tag. Init must run before
 * getMphText, because it loads the text shown for missing speeds, and ZalririaApplication calls it
 * at startup.
 */
package com.zalriria.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Util
  {
    public static final long SEC_PER_MINUTE = 60L;
    public static final long MIN_PER_HOUR = 60L;
    public static final long HOUR_PER_DAY = 24L;
    public static final long MS_PER_SEC = 1000L;
    /**
     * 60 × 1000 = 60000 ms per minute, which makes 3600000 per hour and 86400000 per day.
     */
    public static final long MS_PER_MINUTE = SEC_PER_MINUTE*MS_PER_SEC;
    public static final long MS_PER_HOUR = MIN_PER_HOUR*MS_PER_MINUTE;
    public static final long MS_PER_DAY = HOUR_PER_DAY*MS_PER_HOUR;

    /**
     * Filled by Init. Until then it is null, so getMphText returns null for speeds below 1.
     */
    private static String GmstrNA;
    /**
     * Holds 101 ARGB entries, one for each whole percentage from 0 to 100, and is indexed only by
     * getSpeedColor after clamping.
     */
    private static int[] GaiSpeedPctColors =
        {
            -4144960, -3670016, -3670016, -3670016, -3670016, -3670016, -3670016,
            -3670016, -3670016, -3670016, -3670016, -3670016, -3669760, -3669504, -3603456, -3603200, -3602688,
            -3536640, -3535872, -3469824, -3469056, -3402752, -3336192, -3269888, -3268864, -3202304, -3135744,
            -3068928, -3002112, -2935296, -2868480, -2801664, -2669056, -2601984, -2534912, -2402048, -2334976,
            -2202112, -2134784, -2001664, -1934336, -1801216, -1668096, -1534720, -1467136, -1333760, -1200384,
            -1066752, -933376, -734208, -600576, -466944, -333056, -133632, -256, -256, -66048, -66048, -131584,
            -197120, -328448, -393984, -525056, -656384, -787456, -984320, -1180928, -1377792, -1574656, -1837056,
            -2033664, -2296064, -2624000, -2886400, -3214336, -3542272, -3870208, -4198144, -4591872, -4985344,
            -5378816, -5838080, -6231552, -6690560, -7149824, -7674624, -8133632, -8658432, -9183232, -9773568,
            -10298112, -10888448, -11478784, -12069120, -12724992, -13380864, -14036736, -14692864, -15348736,
            -16070144, -16726016
        };

    static void Init ( Context context )
      {
        GmstrNA = context.getText (R.string.na).toString();
      }

    static String getMphText (int mph)
      {
        // Speeds of 0 or below count as no reading.
        return (mph >= 1 ? Integer.toString (mph) : GmstrNA);
      }

    public static int getMphColor (int mphCurrent, int mphSpeedLimit)
      {
        // A speed limit of 0 gives Infinity, which the cast turns into the largest int and is
        // clamped to 100. 0/0 gives NaN, which casts to 0 and uses entry 0.
        float fSpeedPct = ((float) mphCurrent) / mphSpeedLimit;
        return (getSpeedColor (fSpeedPct));       
      }

    public static int getSpeedColor (float fSpeedPct)
      {
        // Adding 0.5 before the cast rounds. For example, 0.734 gives 73.9, which becomes 73, and
        // 1.25 gives 125.5, which becomes 125 and is then clamped to 100.
        int iSpeedPct = (int) (fSpeedPct * 100 + 0.5);
        if (iSpeedPct < 0)
            iSpeedPct = 0;
        else if (iSpeedPct > 100)
            iSpeedPct = 100;
        return (GaiSpeedPctColors[iSpeedPct]);
      }

    @SuppressWarnings ("unchecked")
    public static <T extends View> T getView (Activity activity, int idView)
      {
        View view = activity.findViewById (idView);
        if (view == null)
          {
            throw fail ("View not found: " + idView);
          }
        return ((T) view);
      }

    public static View getView (View viewParent, int idChild)
      {
        View viewChild = viewParent.findViewById (idChild);
        if (viewChild == null)
          {
            throw fail ("View not found: " + idChild);
          }
        return (viewChild);
      }

    /**
     * Logs and returns the exception instead of throwing it, so callers write throw fail(...) and
     * the compiler sees that the path ends.
     */
    public static RuntimeException fail (String strMsg)
      {
        Util.log (strMsg);
        return (new RuntimeException (strMsg));
      }

    public static IndexOutOfBoundsException failIndexOutOfBounds (String strMsg)
      {
        Util.log (strMsg);
        return (new IndexOutOfBoundsException (strMsg));
      }

    /**
     * A missing extra throws at once and, unlike fail, is not logged.
     */
    public static String getStringExtra (Intent intent, String strKey)
      {
        String strValue = intent.getStringExtra (strKey);
        if (strValue == null)
          throw (new RuntimeException ("Required intent parameter missing: " + strKey));
        return (strValue);
      }

    static void showAlert (Context context, int idTitle, int idMsg,
        DialogInterface.OnClickListener listener)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder (context);
        builder.setTitle (idTitle);
        builder.setMessage (idMsg);
        builder.setPositiveButton (R.string.button_ok, listener);
        builder.create ().show ();
      }
    
    public static void toast (Context context, int idMsg)
      {
        toast (context, idMsg, Toast.LENGTH_SHORT);
      }
    
    public static void toast (Context context, int idMsg, int iLength)
      {
        Toast.makeText (context, context.getString (idMsg), iLength).show ();
      }
    
    public static String msToString (long ms)
      {
        return (msToString (ms, "yyyy/MM/dd HH:mm:ss.SSS"));
      }

    /**
     * Uses the default time zone, while Locale.US keeps digits and separators fixed. The default
     * pattern gives text like 2000/01/02 03:04:05.678.
     */
    public static String msToString (long ms, String fmt)
      {
        Calendar calendar = Calendar.getInstance ();
        calendar.setTimeInMillis (ms);
        SimpleDateFormat formatter = new SimpleDateFormat (fmt, Locale.US);
        return (formatter.format (calendar.getTime ()));
      }
    
    /**
     * Spins the view one full turn per second about its centre, without easing, until its
     * animation is cleared.
     */
    public static void startRotation (View view)
      {
        RotateAnimation anim = new RotateAnimation (0.0f, 360.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator (new LinearInterpolator());
        anim.setRepeatCount (Animation.INFINITE);
        anim.setDuration (MS_PER_SEC);
        view.startAnimation (anim);
      }
    
    /**
     * Severity below 50 is minor, 50 to 99 is moderate, and 100 or more is severe.
     */
    public static int getIncidentIcon (int iSeverity)
      {
        return (iSeverity < 50 ? R.drawable.ic_incident_minor
            : iSeverity < 100 ? R.drawable.ic_incident_moderate
            : R.drawable.ic_incident_severe);
      }
    
    public static void launchMarket (Activity activity)
      {
        try
          {
            // If no app handles the market: URI, startActivity throws and the user sees a toast
            // instead.
            activity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + activity.getPackageName())));
          }
        catch (Exception x)
          {
            Util.toast (activity, R.string.msg_app_store_error);
          }
      }

    public static void log (String strMsg)
      {
        Log.i ("Zalriria", strMsg);
      }

  }
