/*
 * Static helpers that read device state: whether Bluetooth is on, the connected Wi-Fi SSID and its
 * MD5 hex digest, and whether an active network is connected.
 */
package com.lanrodex.terrain.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.commons.codec.digest.DigestUtils;

public class Hardware {

	/**
	 * Helper to determine Bluetooth enabled/disabled
	 * @param context
	 * @return
	 */
	public static Boolean getBluetooth(Context context) {
	    // Stays false on devices where getDefaultAdapter returns null, meaning no Bluetooth
	    // hardware.
	    Boolean bluetooth = false;
	    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter != null) {
	    	bluetooth = (!mBluetoothAdapter.isEnabled()) ? false : true;
	    }
	    return bluetooth;
	}

	public static String getWifiNetwork(Context context) {
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    // Whatever getSSID returns is passed through unchanged, with no trimming or quote
	    // handling.
	    String network = wifiInfo.getSSID();

	    return network;
	}

	public static String getWifiNetworkHash(Context context) {
	    String ssid = Hardware.getWifiNetwork(context);

	    // A null SSID yields null rather than a digest; otherwise md5Hex gives 32 lowercase hex
	    // characters.
	    if (ssid != null) {
	        return DigestUtils.md5Hex(ssid);
	    }
	    return null;
	}

	public static boolean isNetworkAvailable(Context ctx) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) ctx
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // No active network gives false, and so does a network that exists but is not yet
	    // connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
