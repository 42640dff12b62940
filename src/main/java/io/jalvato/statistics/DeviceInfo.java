/*
 * Collects device, app and advertising identifiers into a process-wide singleton and turns them
 * into a Param tree for event requests. fetch builds the instance, fills in identifiers, screen
 * size, locale, timezone and package data, and then picks the device uuid; getInstance throws
 * until fetch has run once. serialize reuses the stored fields but queries the IP address and
 * network state again on every call. Most lookups catch their own failures, so a missing library,
 * provider or permission leaves a field at its default instead of aborting fetch.
 */
package io.jalvato.statistics;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.Param;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {
    private Context context;

    public String gaid;
    public String uuid;
    /**
     * Stays false whenever the GAID lookup fails; it is a Boolean because the reflective call
     * returns a boxed value.
     */
    public Boolean isLAT = false;
    public String timezone;
    public String locale;
    public String packageName;
    public String appVersion;
    public String appVersionCode;
    public int screenDensity;
    public int screenWidth;
    public int screenHeight;
    /**
     * Null when the provider is absent or returns no row; empty string when a row exists but the
     * column value is null.
     */
    String facebookAttributionId;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    private static DeviceInfo instance = null;
    /**
     * Precondition: fetch must have been called first, otherwise this throws
     * IllegalStateException.
     */
    public static DeviceInfo getInstance() {
        if (instance == null)
            throw new IllegalStateException("You must call DeviceInfo.fetch before you use it.");

        return instance;
    }

    /**
     * Each call replaces the singleton. fetchGaid must run before the uuid choice at the end,
     * because that choice prefers the GAID.
     */
    public static void fetch(Context context) {
        instance = new DeviceInfo(context);
        instance.fetchGaid(context);
        instance.fetchAttributionId(context);
        instance.fetchScreenSize(context);

        // For example, a default locale of English/US gives "en-US"; a locale with no country
        // gives "en-".
        instance.locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        instance.timezone = TimeZone.getDefault().getID();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            instance.appVersion = pInfo.versionName;
            instance.appVersionCode = String.valueOf(pInfo.versionCode);
            instance.packageName = pInfo.packageName;
        } catch (Exception ex) {
            instance.appVersion = "(N/A)";
            instance.appVersionCode = "(N/A)";
            instance.packageName = context.getPackageName();
        }

        // Precedence is GAID first, then a hash of telephony identifiers, then a persisted random
        // UUID. For example, a SecurityException from TelephonyManager without permission drops
        // through to the random UUID.
        if (instance.gaid != null) {
            instance.uuid = instance.gaid;
        } else {
            try {
                Logger.d("Using UUID instead...");
                instance.uuid = generateTelephonyUuid(context);
            } catch (Exception ex) {
                Logger.d("Using random UUID instead...");
                instance.uuid = generateRandomUuid(context);
            }
        }
    }

    /**
     * Uses reflection so the code builds and runs without Play Services. The static
     * getAdvertisingIdInfo(context) returns an info object, whose getId and
     * isLimitAdTrackingEnabled are then invoked reflectively.
     */
    private void fetchGaid(Context context) {
        try {
            Class<?> adidClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = adidClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object adidInfoObject = getAdvertisingIdInfoMethod.invoke(null, context);
            Method isLimitAdTrackingEnabledMethod = adidInfoObject.getClass().getMethod("isLimitAdTrackingEnabled");
            Method getAdIdMethod = adidInfoObject.getClass().getMethod("getId");

            // gaid is assigned before isLAT, so if the second invoke throws, gaid stays set and
            // isLAT keeps false.
            gaid = getAdIdMethod.invoke(adidInfoObject).toString();
            isLAT = (Boolean) isLimitAdTrackingEnabledMethod.invoke(adidInfoObject);
        } catch (NoClassDefFoundError | NoSuchMethodError | ClassNotFoundException ignored) {
            Logger.e("Google Play Services SDK not found. We recommend to add Google Play Service to your project.");
        } catch (NullPointerException ignored) {
            Log.w("JalvaTo", "GAID fetching failed. Trying to use custom UUID...");
        } catch (Exception e) {
            Logger.e("Error occurred while fetching GAID", e);
        }
        // Logged on every path, whether or not the lookup succeeded.
        Logger.v("GAID Set.");
    }

    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
    private void fetchAttributionId(Context context) {
        try {
            final String [] projection = {ATTRIBUTION_ID_COLUMN_NAME};
            final ContentResolver contentResolver = context.getContentResolver();
            final Cursor c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
            // A null cursor means the provider could not be resolved; an empty cursor leaves the
            // field null.
            if (c == null || !c.moveToFirst()) {
                return;
            }

            facebookAttributionId = c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
            if (facebookAttributionId == null) {
                facebookAttributionId = "";
            }
            c.close();
        } catch (Throwable t) {
            Logger.d("Unable to retrieve Facebook Attribution ID.");
        }
    }

    private void fetchScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenDensity = metrics.densityDpi;

        // On API 17+, getRealSize reports the full display, including areas used by system bars,
        // which DisplayMetrics may leave out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);

            this.screenWidth = realSize.x;
            this.screenHeight = realSize.y;
            return;
        }

        // On API 14–16, the raw size comes from getRawWidth/getRawHeight via reflection; any
        // failure falls through to the DisplayMetrics size below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");

                this.screenWidth = (Integer) mGetRawW.invoke(display);
                this.screenHeight = (Integer) mGetRawH.invoke(display);
                return;
            } catch (Exception ignored) { }   //Fallback to below.
        }

        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    /**
     * Reads the values cached by fetch. Null fields such as gaid or facebookAttributionId are
     * passed to Param unchanged.
     */
    public Param serialize() {
        Param param = new Param()
                .put("deviceModel", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("osName", "Android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("locale", locale)
                .put("timezone", timezone)
                .put("deviceIP", getIPAddress())
                .put("deviceUUID", uuid)
                .put("gaid", gaid)
                .put("limitAdTracking", isLAT)
                .put("facebookAttributionID", facebookAttributionId);

        // Adding screen information
        Param screenParam = new Param()
                .put("width", screenWidth)
                .put("height", screenHeight)
                .put("density", screenDensity);
        param.put("screen", screenParam);

        // Adding network information
        param.put("network", getNetworkInfo());
        return param;
    }

    String getIPAddress() {
        try {
            java.util.List<java.net.NetworkInterface> interfaces =
                    java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());

            for (java.net.NetworkInterface intf : interfaces) {
                java.util.List<java.net.InetAddress> addrs = java.util.Collections.list(intf.getInetAddresses());
                for (java.net.InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    /**
     * The active network sets at most one flag, and any type other than WiFi or Bluetooth, such as
     * Ethernet, counts as cellular. Bluetooth can also be true just because the adapter is
     * enabled. The carrier stays null without READ_PHONE_STATE.
     */
    Param getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        /* If something fails, all 3 will be false. */
        boolean hasWifiConnection = false;
        boolean hasBluetoothConnection = false;
        boolean hasCellularConnection = false;
        String carrierName = null;

        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    hasWifiConnection = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    hasBluetoothConnection = true;
                } else {
                    hasCellularConnection = true;
                }
            }

            // Skipped when the active network is already Bluetooth; otherwise "bluetooth" reports
            // whether the adapter is on, not whether anything is connected.
            if (!hasBluetoothConnection && hasPermission(Manifest.permission.BLUETOOTH)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                hasBluetoothConnection = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            }

            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                carrierName = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            Logger.e("Failed to fetch network info", ex);
        }

        return new Param()
                .put("wifi", hasWifiConnection)
                .put("bluetooth", hasBluetoothConnection)
                .put("cellular", hasCellularConnection)
                .put("carrier", carrierName);
    }

    private boolean hasPermission(String permission) {
        // && binds tighter than ||, so this is (API 23+ and the runtime check passes) or the
        // PackageManager check passes; below API 23 only the PackageManager check applies.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                || context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Stored in a preferences file and under a key both named PREF_UNIQUE_ID. The first call
     * creates and saves a UUID, and later calls return the saved one until app data is cleared.
     * apply writes in the background.
     */
    private static String generateRandomUuid(Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            editor.apply();
        }

        return uniqueID;
    }

    private static String generateTelephonyUuid(Context context) throws Exception {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null result into the text "null", so the hashCode calls
        // below never hit a null.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        final String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The high 64 bits are androidId's hash, sign-extended. The low 64 bits put the device
        // hash in the upper 32 and the serial hash in the lower 32. The mask stops sign extension:
        // a serial hash of -1 becomes 0xffffffffL instead of all 64 bits set, which would wipe the
        // device bits.
        final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));

        return deviceUuid.toString();
    }
}
