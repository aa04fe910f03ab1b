package com.lanrodex.dash.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains device-related services that are used internally by the SDK.
 */
public class Device {

    private static final String TAG = Device.class.getSimpleName();
    /**
     * This ANDROID_ID value is shared by many devices, so it is rejected and replaced with a
     * random UUID.
     */
    private static final String MAGIC_ANDROID_ID = "9774d56d682e549c"; // ANDROID_ID value that is not unique to a device
    private static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    private static final String PREFERENCE_NAME = "device_preferences";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_EMAIL = "device_email";
    private static final String KEY_USER_AGENT = "device_user_agent";
    private static final String UNKNOWN_PACKAGE = "UNKNOWN_PACKAGE";

    private static String sTerrainAppVersion = "";

    /**
     * Returns the device ID, determining and storing it on the first call.
     * @param context the context used to read preferences and device information
     * @return the device ID
     * @throws IllegalArgumentException in case the given param is null
     */
    public static String getDeviceId(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        SharedPreferences deviceSp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Once stored, the ID is returned unchanged, so a device ID survives later permission
        // changes.
        String deviceId = deviceSp.getString(KEY_DEVICE_ID, null);
        // Sources are tried in order until one gives a non-empty value: IMEI if the
        // READ_PHONE_STATE permission is granted, then ro.serialno, then ANDROID_ID, then a random
        // UUID.
        if(!StringUtils.isNotEmpty(deviceId)) {
            if(context.checkCallingOrSelfPermission(PERMISSION_READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tmgr.getDeviceId();
            }

            // fall back to the serial number via the hidden android.os.SystemProperties API
            if(!StringUtils.isNotEmpty(deviceId)) {
                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    // A static method, so the receiver passed to invoke is ignored. Reflection
                    // failures are swallowed, leaving deviceId as it was.
                    deviceId = (String) get.invoke(c, "ro.serialno", null);
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                } catch (IllegalAccessException e) {
                }
            }

            if(!StringUtils.isNotEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            // generate device ID as last resort
            if(!StringUtils.isNotEmpty(deviceId) || deviceId.equals(MAGIC_ANDROID_ID)) {
                deviceId = UUID.randomUUID().toString();
            }

            // commit() writes synchronously, so the ID is on disk before it is returned.
            deviceSp.edit().putString(KEY_DEVICE_ID, deviceId).commit();
            Log.d(TAG, "getDeviceId() -- deviceId=" + deviceId);
        }
        return deviceId;
    }

    /**
     * Retrieves the email of the device's first Google account (if available)
     * @param context the context used to read preferences and accounts
     * @return Email of the device or null if email is not available/not found
     * @throws IllegalArgumentException in case the given param is null
     */
    public static final String getDeviceEmailAddress(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        String deviceEmail = null;
        SharedPreferences deviceSp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A stored email is returned without querying accounts again.
        deviceEmail = deviceSp.getString(KEY_DEVICE_EMAIL, null);

        if(StringUtils.isNotEmpty(deviceEmail)) {
            return deviceEmail;
        }

        // Takes only the first Google account. With none, null is returned and nothing is stored,
        // so later calls query the accounts again.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        Account account = null;
        if(accounts.length > 0) {
            account = accounts[0];
        }
        if(account != null) {
            deviceEmail = account.name;
            deviceSp.edit().putString(KEY_DEVICE_EMAIL, deviceEmail).commit();
            Log.d(TAG, "getDeviceEmailAddress() -- deviceEmail=" + deviceEmail);
            return deviceEmail;
        }
        return deviceEmail;
    }

    /**
     * Returns a string that identifies the application and device, stored after the first call.
     * @param context the context used to read preferences and package information
     * @return the user agent
     */
    public static String getUserAgent(Context context) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        SharedPreferences deviceSp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String userAgent = deviceSp.getString(KEY_USER_AGENT, null);
        // Built once and stored; later package version changes do not alter the stored value.
        if (!StringUtils.isNotEmpty(userAgent)) {
            StringBuilder sb = new StringBuilder();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
                sb.append(info.packageName).append(":").append(info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                sb.append(UNKNOWN_PACKAGE);
            }
            // Example: "com.app:12/android:4.4 (brand; product; model) DashSDK/0.1-alpha".
            sb.append("/").append("android").append(":").append(Build.VERSION.RELEASE).append(" (")
                .append(Build.BRAND).append("; ")
                .append(Build.PRODUCT).append("; ")
                .append(Build.MODEL).append(") ")
                .append("DashSDK/0.1-alpha");    // TODO: construct dynamically
            userAgent = sb.toString();
            deviceSp.edit().putString(KEY_USER_AGENT, userAgent).commit();
            Log.d(TAG, "getUserAgent() -- userAgent=" + userAgent);
        }

        return userAgent;
    }

    /**
     * Static and shared by all callers; defaults to the empty string until set.
     */
    public static void setTerrainAppVersion(String version) {
        sTerrainAppVersion = version;
    }

    public static String getTerrainAppVersion() {
        return sTerrainAppVersion;
    }

}
