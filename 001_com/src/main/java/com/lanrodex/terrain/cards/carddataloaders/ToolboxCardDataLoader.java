/*
 * Renders toggle states for Wi-Fi, mobile data, Bluetooth, the flashlight and the ringer mode.
 * Each refresh method reads one state from a system service into a static field. refreshButtons
 * runs all of them, and renderDataToTemplate copies the statics into the template. The statics are
 * shared by every instance, so the latest refresh from any loader is what all of them render.
 */
package com.lanrodex.terrain.cards.carddataloaders;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.FlashlightHelper;
import com.lanrodex.terrain.cards.ToolboxHelper;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.lang.reflect.Method;

public class ToolboxCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = ToolboxCardDataLoader.class.getSimpleName();

    /**
     * Static, so it keeps its value across loader instances and between reloads.
     */
    private static boolean sWiFiOn = false;
    private static boolean sDataOn = false;
    private static boolean sFlashlightOn = false;
    private static boolean sBluetoothOn = false;

    // 0 == silent, 1 == vibrate, 2 == normal
    private static int sSoundMode = 0;

    private WifiManager mWifiManager;
    private BluetoothAdapter mBluetoothAdapter;
    private AudioManager mAudioManager;
    private ConnectivityManager mConnectivityManager;

    public ToolboxCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
        // The returned instance is discarded; the call is made only for its effect on
        // ToolboxHelper.
        ToolboxHelper.getInstance(context);
        initButtons();
        refreshButtons();
    }

    /**
     * Must run before any refresh method, because those read through the managers set here.
     */
    private void initButtons() {
        mWifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // May be null on devices without Bluetooth; refreshBluetoothStatus handles that.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        refreshButtons();
    }

    private void refreshWifiStatus() {
        sWiFiOn = mWifiManager.isWifiEnabled();
        Log.d(TAG, "refreshWifiStatus() -- sWiFiOn=" + sWiFiOn);
    }

    private void refreshBluetoothStatus() {
        // BluetoothAdapter.getDefaultAdapter returns null on devices without bluetooth, in which
        // case bluetooth is reported as off.
        sBluetoothOn = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        Log.d(TAG, "refreshBluetoothStatus() -- sBluetoothOn=" + sBluetoothOn);
    }

    private void refreshDataStatus() {
        sDataOn = isMobileDataEnabled();
        Log.d(TAG, "refreshDataStatus() -- sDataOn=" + sDataOn);
    }

    private void refreshAudioStatus() {
        // Stores the raw AudioManager ringer constant; renderDataToTemplate compares it against
        // RINGER_MODE_NORMAL, SILENT and VIBRATE.
        sSoundMode = mAudioManager.getRingerMode();
        Log.d(TAG, "refreshAudioStatus() -- sSoundMode=" + sSoundMode);
    }

    private void refreshFlashlightStatus() {

        // FlashlightHelper needs an Activity. With any other context the previous static value is
        // kept, and it is false if never set.
        if(getContext() instanceof Activity) {
            sFlashlightOn = FlashlightHelper.getInstance(getContext(), (Activity) getContext()).isFlashlightOn();
            Log.d(TAG, "refreshFlashlightStatus() -- sFlashlightOn=" + sFlashlightOn);
        } else {
            Log.d(TAG, "refreshFlashlightStatus: context is not an instance of activity, can't refresh flashlight status.");
        }
    }

    private void refreshButtons() {
        Log.d(TAG, "refreshButtons called for Toolbox.");

        refreshWifiStatus();
        refreshBluetoothStatus();
        refreshDataStatus();
        refreshAudioStatus();
        refreshFlashlightStatus();
    }

    /**
     * Reads the mobile-data setting by calling getMobileDataEnabled on ConnectivityManager through
     * reflection. Any failure (method absent, access denied, null result) is caught and reported
     * as false.
     */
    private boolean isMobileDataEnabled(){
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            Class cmClass = mConnectivityManager.getClass();
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            Boolean isEnabled = (Boolean)method.invoke(mConnectivityManager);
            mobileDataEnabled = isEnabled;
        } catch (Exception e) {
            Log.e(TAG, "isMobileDataEnabled: Can't read setting: " + e);
            e.printStackTrace();
        }
        Log.d(TAG, "isMobileDataEnabled: Returning " + mobileDataEnabled);
        return mobileDataEnabled;
    }


    /**
     * Reports two seconds (2000 ms) as the minimum interval between data reloads.
     */
    public long getMinDataReloadIntervalMilliseconds() {
        return 2000;
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData for Toolbox called");
        Log.d(TAG, "mRefreshOnLoadData is true, calling refreshButtons");
        // Every reload reads the states from the system again, so toggles changed outside the card
        // show up on the next load.
        refreshButtons();
        renderDataToTemplate();
    }

    @Override
    public void renderDataToTemplate() {

        // Exactly one of these three flags is true when sSoundMode holds one of the three
        // AudioManager ringer constants.
        final boolean isSoundModeNormal = sSoundMode == AudioManager.RINGER_MODE_NORMAL;
        final boolean isSoundModeSilent = sSoundMode == AudioManager.RINGER_MODE_SILENT;
        final boolean isSoundModeVibrate = sSoundMode == AudioManager.RINGER_MODE_VIBRATE;

        Log.d(TAG, "renderDataToTemplate() -- " +
            "isSoundModeNormal=" + isSoundModeNormal +
            ", isSoundModeSilent=" + isSoundModeSilent +
            ", isSoundModeVibrate=" + isSoundModeVibrate);

        // The field names here are the names the template reads, so renaming one breaks the
        // binding.
        renderTemplate(new Object() {
            boolean soundModeNormal = isSoundModeNormal;
            boolean soundModeSilent = isSoundModeSilent;
            boolean soundModeVibrate = isSoundModeVibrate;
            boolean isWifiOn = sWiFiOn;
            boolean isFlashlightOn = sFlashlightOn;
            boolean isDataOn = sDataOn;
            boolean isBluetoothOn = sBluetoothOn;
        });
    }

    protected void onLoadTaskCancelled() {
        Log.d(TAG, "onLoadTaskCancelled() -- START");
        // there's no way to cancel these currently; the system API calls aren't async
    }
}
