package com.valnoto.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ParseException;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class contains utility methods used within the SDK.
 */
public final class Utils {

    private static final String TAG = "Utils";

    // Declare the constructor private to discourage instantiation
	private Utils(){}

    /**
     * Obtain the app's version name as defined in the manifest file of the app.
     * If the version name cannot be obtained then a runtime exception is thrown.
     * @param ctx Custom application context
     * @return String - The app's version name
     */
    public static String getBundleVersion(final Context ctx) {
        try {
            // Flag 0 requests the basic PackageInfo only; versionName comes from the manifest.
            final PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable and rethrown unchecked, so callers
            // of getBundleVersion never handle it.
            throw new RuntimeException("Coult not get the version name from manifest.xml: " + e);
        }
    }

    /**
     * Given a calendar object, return a string containing the date
     * formatted for the correct time zone.
     * @param calendar Generic basic date functionality
     * @return String - The formatted date including time zone
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDate(final Calendar calendar) {
        // No locale is passed, so day and month names follow the device's default locale.
        final SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        format.setTimeZone(calendar.getTimeZone());
        format.setCalendar(calendar);

        String inActiveDate = null;
        try {
            inActiveDate = format.format(new Date(calendar.getTimeInMillis()));
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return inActiveDate;
    }

    /**
     * Check whether Google Play Services APK is available on the device.
     * @param ctx Custom application context
     * @return boolean - True indicates that the APK has been found and is available
     *         otherwise false
     */
    public static boolean checkPlayServices(final Context ctx) {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        // Any result other than SUCCESS returns false, including recoverable ones; this method
        // only logs and offers no resolution.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
                    Log.i(TAG, "Google play services need to update.");
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Get the device language
     * @param ctx Custom application context
     * @return String - the language set on the device
     */
    public static String getLanguage(final Context ctx) {
		final Locale oldLocale = Locale.getDefault();
		// The default locale is switched to English while the display name is read, so the
		// language name comes out in English, e.g. "Spanish" rather than "español".
		Locale.setDefault(new Locale("en", "EN"));
		final String deviceLanguaje = ctx.getResources().getConfiguration().locale.getDisplayLanguage();
		// The default locale is restored right away; this is not atomic, so another thread reading
		// the default locale meanwhile sees English.
		Locale.setDefault(oldLocale);
		return deviceLanguaje;
	}

	/**
	 * Get device country
     * @param ctx Custom application context
	 * @return String - the country set on the device
	 */
	public static String getCountry(final Context ctx) {
		final Locale oldLocale = Locale.getDefault();
		// Same temporary English default as getLanguage, so the country name comes out in English.
		Locale.setDefault(new Locale("en", "EN"));
		final String deviceCountry = ctx.getResources().getConfiguration().locale.getDisplayCountry();
		Locale.setDefault(oldLocale);
		return deviceCountry;
	}

    /**
     * Method to return the current time zone
     * @return String - The current time zone
     */
    public static String getTimezone() {
        final Date now = new Date();
        // Integer division by 3600000 milliseconds per hour drops fractional hours: an offset of
        // +5:30 gives "5", and -3:30 gives "-3".
        return String.valueOf(TimeZone.getDefault().getOffset(now.getTime()) / 3600000);
    }

    /**
     * Get version of device based on the SDK version
     * @return String - The current API level of the device
     */
    public static String getDeviceVersion(){
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Get the name of the app
     * @param ctx Custom application context
     * @return String - The name of the app
     */
    public static String getApplicationName(final Context ctx) {
        // loadLabel reads a label given as a string resource or as plain text in the manifest
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /**
     * Calculate inches of screen for knowing if its phone or tablet
     * @param ctx Custom application context
     * @return double - The result of screen real size in inches
     */
    public static double getInchesScreen(final Context ctx) {
        // The context must be an Activity; any other context throws ClassCastException here.
        final WindowManager w = ((Activity)ctx).getWindowManager();
        final Display d = w.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        // Get the screen density
        final double density = metrics.densityDpi;

        // Initialise the width and height from the display metrics
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // Get the display's real dimensions, including any space occupied by
        // system decoration such as the status bar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {}
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Do reflecting stuff since its only available API 17 or higher
                final Point realSize = new Point();
                // On API 17 and higher getRealSize supplies the full physical size and replaces
                // the metrics values.
                Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                widthPixels = realSize.x;
                heightPixels = realSize.y;
            } catch (Exception ignored) {}
        }

        // Calculate the size of the screen in inches
        final double x = Math.pow(widthPixels / density, 2);
        final double y = Math.pow(heightPixels / density, 2);
        return Math.sqrt(x + y);
    }
}
