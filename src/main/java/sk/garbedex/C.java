package sk.garbedex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Various program-wide constants
 */
public class C
{
    // Debug level is set to be able to change verbosity of the messages
    public static int debugLevel = 1;

    // Typefaces used throughout application
    public static final String HELVETICA_NEUE_LIGHT = "Roboto/Roboto-Light.ttf";
    public static final String HELVETICA_NEUE_CONDENSED_BOLD = "Roboto/RobotoCondensed-Bold.ttf";
    public static final String HELVETICA_NEUE  = "Roboto/Roboto-Regular.ttf";

    // Caching Typefaces
    private static Typeface light;
    private static Typeface condensed_bold;

    // Tags used for storing notification settings in SharedPreferences
    public static final String notifications_onOff = "notifications";
    public static final String notifications_advance = "advance";
    public static final String notifications_days = "days";
    public static final String notifications_hours = "hours";

    // Action used in AlarmManager when scheduling next Notification
    public static final String NOTIFCATION_ACTION = "sk.garbedex.ACTION_REFRESH";

    // Zoom levels for Google Maps
    public final static float CITY_ZOOM_LEVEL = 14f;
    public final static float CHURCH_ZOOM_LEVEL = 17f;

    /*
     * Typefaces are cached into pre-defined variables during first call
     * checks only for limited number of file names with static Strings and no error checking
     */
    public static Typeface getTypeface(String name, Context ctx)
    {
        Typeface tf;
        // Only the condensed bold and light faces are cached; any other name, HELVETICA_NEUE
        // included, is loaded from assets again on every call.
        if(name.equals(HELVETICA_NEUE_CONDENSED_BOLD))
        {
            if(condensed_bold == null)
                condensed_bold = Typeface.createFromAsset(ctx.getAssets(), name);
            tf = condensed_bold;
        }
        else if(name.equals(HELVETICA_NEUE_LIGHT))
        {
            if(light == null)
                light = Typeface.createFromAsset(ctx.getAssets(), name);
            tf = light;
        }
        else
            tf = Typeface.createFromAsset(ctx.getAssets(), name);

        return tf;

    }

    /*
     * Simple function for converting dp to pixels for Android API functions
     */
    public static int getPixelsFromDp(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3dp at density 1.5
        // gives 4.5 + 0.5 = 5; for negative dp the cast truncates toward zero.
        int pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }

    /*
     * Simple function for converting dp to float for different ways of Android API functions
     */
    public static float getFloatFromDp(Context context, float dp)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // No rounding, so fractional pixels are kept, e.g. 3dp at density 1.5 stays 4.5.
        float sfloat = dp * scale;

        return sfloat;
    }

    /*
     * Simple function to check whether app has network/data connection
     */
    public static boolean isNetworkAvailable(Context ctx)
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*
     * Function for removing accents from strings (for typing searches on normal keyboards)
     */
    public static String removeAccents(String input)
    {
        if (input == null)
            return null;

        // NFD splits an accented letter into its base letter plus combining marks, which the regex
        // then strips, so "č" becomes "c"; letters with no decomposition are kept as they are.
        String rtn = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        return rtn;
    }

    /*
     * Function for checking availability of GPS provider and issuing alert to turn it on
     */
    public static void isGPSEnabled(Context ctx)
    {
        LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; an enabled network provider does not stop the dialog.
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled)
            buildAlertMessageNoGps(ctx);
    }

    /*
     * Internal function for GPS notification Dialog
     */
    private static void buildAlertMessageNoGps(final Context ctx)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Not cancelable, so the back key does not dismiss it and the user has to pick one of the
        // two buttons.
        builder.setMessage(ctx.getString(R.string.GPSmessage))
                .setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.turnOn), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // ctx must be an Activity context, both for the dialog to show and for
                        // this activity to start.
                        ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(ctx.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Function for reverse-geocoding Location object into ordinary street names and address
     */
    public static String locationToAddress(Location l, Context ctx)
    {
        // With no network the geocoder is never called and null is returned.
        if (C.isNetworkAvailable(ctx))
        {
            Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
            List<Address> addresses = null;
            try
            {
                // Asks for at most one result; only the first two address lines are used.
                addresses = geocoder.getFromLocation(l.getLatitude(),
                        l.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0)
                {
                    String street = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getAddressLine(1);

                    return street + " " + city;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        // null means no network, no match, or an IOException.
        return null;
    }

    /*
     * Wrapper function for getting Bitmaps (only used for small pictures)
     */
    public static Bitmap getBitmap(Context ctx, String strName)
    {
        Bitmap bitmap;
        try {
            // The name is resolved in the app's private files directory; a missing file throws
            // FileNotFoundException, which ends in null, and undecodable data also gives null.
            InputStream istr = ctx.openFileInput(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /*
     * Function for determining whether file fname exists on the device or not
     */
    public static boolean fileExistance(Context c, String fname){
        // Resolves the name in the same private directory as openFileInput, so true means
        // getBitmap can at least open the file.
        File file = c.getFileStreamPath(fname);
        return file.exists();
    }

    /*
     * Joins string array with the given separator, the result starts with a space
     */
    public static String arrayJoin(String array[], String join)
    {
        // The result always starts with a space, e.g. {"a","b"} joined by ", " gives " a, b"; an
        // empty array gives " ".
        StringBuilder builder = new StringBuilder(" ");
        int k = 0;
        for (String part: array)
        {
            builder.append(part);
            k++;
            // The separator is skipped only after the last element.
            if (k == array.length)
                continue;
            builder.append(join);
        }
        return builder.toString();
    }

    /*
     * Finds out how many weeks are in calendar's month
     */
    public static int getNumOfWeeks(Calendar refCalendar) {
        // Works on a clone, so the caller's calendar is left unchanged.
        Calendar calendar = (Calendar) refCalendar.clone();
        // Monday as the first day changes which week each day falls in; with one minimal day in the
        // first week, the week holding the 1st is week 1 whatever the locale.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        // The week number of the month's last day equals the number of weeks in the month.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));

        return calendar.get(Calendar.WEEK_OF_MONTH);
    }
}
