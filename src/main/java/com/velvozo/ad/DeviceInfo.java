/*
 * Gathers location, network, app, device and screen values from Android system services and
 * formats each as a URL query fragment through para. getConnectionPara fills every field in one
 * pass and returns this, so the call can be chained; until it runs, the fields are null.
 */
package com.velvozo.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The device's parameters for the ad request. Each field of getConnectionPara's result is one
 * URL parameter, key=value with the value URL-encoded.
 */
public class DeviceInfo {

    /**
     * Each holds a whole key=value fragment, not the bare value.
     */
    public String lat, lng, net, appID, osID, deviceID, ipsID, versionNum, deviceBrand,
            screenWidth, screenHigh, dpi, osVer;

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public DeviceInfo getConnectionPara(Context context) {
        Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        // With no last known location, lat and lng become empty, giving "lat=" and "lng=".
        lat = para("lat", location == null ? "" : location.getLatitude());
        lng = para("lng", location == null ? "" : location.getLongitude());

        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network gives "net=".
        net = para("net", networkInfo == null ? "" : networkInfo.getTypeName());

        appID = para("app", context.getPackageName());
        osID = para("os", "Android");
        deviceID = para("did", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        ipsID = para("isp", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator());
        // Stays empty if the package lookup fails, so ver is still sent.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionNum = para("ver", version);
        deviceBrand = para("brand", Build.BRAND);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen size is in pixels, not dp.
        screenWidth = para("sw", metrics.widthPixels);
        screenHigh = para("sh", metrics.heightPixels);
        dpi = para("dpi", metrics.densityDpi);
        osVer = para("osv", Build.VERSION.RELEASE);
        return this;
    }

    //key=value, value URL 編碼, null 為空字串
    private static String para(String key, Object value) {
        // Example: para("sw", 1080) gives "sw=1080", and a value "a b" gives "key=a+b".
        try {
            return key + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return key + "=";
        }
    }
}
