/*
 * Keeps one shared helper that flips device toggles for a toolbox card (Wi‑Fi, mobile data,
 * Bluetooth, ringer mode and flashlight) and asks UserCardHelper to refresh the "toolbox" card
 * once a change takes effect. getInstance builds the helper, which stores the Context and system
 * services and registers a broadcast receiver; onDestroy unregisters that receiver and clears the
 * instance. Each toggle records the state before it acts. It then starts a background thread that
 * polls every 500 ms, up to MAX_CYCLES times, and refreshes the cards once the state differs. The
 * receiver also refreshes on Wi‑Fi, volume and Bluetooth broadcasts.
 */
package com.lanrodex.terrain.cards;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.widget.Toast;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.FlashlightHelper;

import java.lang.reflect.Method;

public class ToolboxHelper {

    private static final String TAG = ToolboxHelper.class.getSimpleName();

    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    /**
     * Starts as silent and is overwritten at the end of each toggleSound call with the ringer mode
     * the system then reports.
     */
    private static int sSoundMode = AudioManager.RINGER_MODE_SILENT; // possible values = AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL
    /**
     * Null until getInstance first runs, and null again after onDestroy, so the next getInstance
     * builds a fresh helper and registers a new receiver.
     */
    private static ToolboxHelper sHelper = null;

    private static BroadcastReceiver sToolboxBroadcastReceiver = null;
    /**
     * Starts true and is changed through setReceiversEnabled; only the Wi‑Fi branch of the
     * receiver consults it.
     */
    private static boolean sReceiversEnabled = true;
    /**
     * Passed to UserCardHelper.updateCardData on every refresh; it can be set directly or through
     * setSidebarOpen.
     */
    public static boolean sSidebarOpen = false;
    /**
     * The Context given to getInstance is kept until onDestroy, or until it is a destroyed
     * activity; toggleFlash casts it to Activity, so it must be one.
     */
    private static Context sContext;

    /**
     * Upper bound on poll iterations: with the 500 ms sleep, each poll thread waits at most about
     * 10 × 500 ms = 5 seconds before its final check.
     */
    final int MAX_CYCLES = 10;


    // Private constructor
    private ToolboxHelper(Context context) {
        // initialize the singleton class's helper variables
        initialize(context);
    }

    /**
     * Get an instance of this singleton class
     */
    public static ToolboxHelper getInstance(Context context) {
        Log.d(TAG, "getInstance() -- START");

        // Not synchronized: the first caller's Context wins and later Context arguments are
        // ignored until onDestroy, which also comes once that Context is a destroyed activity.
        if (sHelper != null && sContext instanceof Activity && ((Activity) sContext).isDestroyed()) {
            // onDestroy unregisters the receiver from the dead activity and nulls sHelper, so the
            // check below builds a new helper around the caller's context.
            sHelper.onDestroy();
        }
        if (sHelper == null) {
            sHelper = new ToolboxHelper(context);
        }
        return sHelper;
    }


    private void initialize(Context context) {

        // Stored before the service lookups because the toggles, the receiver and the poll threads
        // all read the Context from this static field.
        sContext = context;

        mWifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mAudioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        mConnectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The receiver is registered on the stored Context, so onDestroy must run while that same
        // Context is still in sContext to unregister it.
        setupReceivers();
    }

    private void setupReceivers() {
        Log.d(TAG, "setupReceivers() -- START");
        // Create a Broadcast Receiver to handle incoming intents
        sToolboxBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "sToolboxBroadcastReceiver::onReceiver() -- intent: " + intent.getAction());

                String action = intent.getAction();

                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Only the settled disabled and enabled states can refresh; the enabling,
                    // disabling and unknown values fall to default and are ignored.
                    switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                        case WifiManager.WIFI_STATE_DISABLED:
                        case WifiManager.WIFI_STATE_ENABLED:
                            Log.d(TAG, "sToolboxBroadcastReceiver::onReceive() -- Wifi connectivity change detected");
                            if (sReceiversEnabled) {
                                Log.d(TAG, "sToolboxBroadcastReceiver::onReceive() -- Receivers enabled, updating cards");
                                updateCards();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    // Connectivity broadcasts are only logged with their reason extra and never
                    // refresh the cards.
                    String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    Log.d(TAG, "sToolboxBroadcastReceiver::onReceive() -- connectivity reason: " + reason);
                }else {
                    // This branch handles the remaining registered actions, volume and Bluetooth
                    // state changes, and refreshes without consulting sReceiversEnabled.
                    Log.d(TAG, "sToolboxBroadcastReceiver::onReceive() -- Receivers enabled, updating cards");
                    updateCards();
                }
            }
        };

        // Add the filters we're interested in to handle it in this receiver

        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The volume action is given as a string literal; onReceive has no branch for it, so it
        // reaches the final else.
        filters.addAction("android.media.VOLUME_CHANGED_ACTION");
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Register the receiver
        sContext.registerReceiver(sToolboxBroadcastReceiver, filters);
    }

    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so any failure is caught
        // and logged, and sHelper is still cleared afterwards.
        try {
            if (sToolboxBroadcastReceiver != null) {
                sContext.unregisterReceiver(sToolboxBroadcastReceiver);
            }
        } catch (Exception e) {
            Log.d(TAG, "onDestroy() -- problem unregistering broadcast receiver");
        }
        sHelper = null;
    }

    private void updateCards() {
        Log.d(TAG, "updateCards() -- START");
        // Called both from the receiver on the main thread and from the poll threads, always with
        // the stored Context, the fixed type "toolbox" and the current sidebar flag.
        UserCardHelper.updateCardData(sContext, "toolbox", sSidebarOpen);
    }

    /**
     * Poll-driven refreshes and the volume and Bluetooth broadcasts ignore this flag; only Wi‑Fi
     * broadcasts check it.
     */
    public void setReceiversEnabled(boolean enabled) {
        Log.d(TAG, "updateCards() -- setting enabled to: " + enabled);
        sReceiversEnabled = enabled;
    }

    public void toggleWifi() {
        Log.d(TAG, "toggleWifi() -- START");

        WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);

        // The poll receives the state before the change and waits until isWifiEnabled stops
        // matching it: enabled → setWifiEnabled(false) → poll(true) refreshes once a read returns
        // false.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);

            pollForWifiStateChange(true);
            Log.i(TAG, "toggleWifi: Setting wifi state to false");
        } else {
            wifiManager.setWifiEnabled(true);

            pollForWifiStateChange(false);
            Log.i(TAG, "toggleWifi: Setting wifi state to true");
        }

    }

    public void toggleData() {
        Log.d(TAG, "toggleData() -- START");

        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            try {
                // setMobileDataEnabled is looked up by reflection on the manager's runtime class;
                // if it is not declared there, or invoke fails, the catch shows a toast and logs.
                Method setMobileDataEnabledMethod = cm.getClass()
                        .getDeclaredMethod("setMobileDataEnabled", boolean.class);

                setMobileDataEnabledMethod.setAccessible(true);

                // Read through the same reflective route; isMobileDataEnabled returns false when
                // its own lookup fails, which selects the enable branch.
                boolean isDataEnabled = isMobileDataEnabled();
                if (isDataEnabled) {
                    Log.i(TAG, "toggleData: Disabling mobile data");

                    setMobileDataEnabledMethod.invoke(cm, false);

                    pollForDataStateChange(true);
                } else {
                    Log.i(TAG, "toggleData: Enabling mobile data");

                    setMobileDataEnabledMethod.invoke(cm, true);

                    pollForDataStateChange(false);
                }

            } catch (Exception e) {
                Toast.makeText(sContext, "Error while changing data setting.", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Can't toggle data: " + e);
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "toggleData: Connectivity manager not available.");
        }
    }


    public void toggleBluetooth() {
        Log.d(TAG, "toggleBluetooth() -- START");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Same pattern as Wi‑Fi: the pre-change state goes to the poll, which refreshes once
        // isEnabled flips.
        if (mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "toggleBluetooth: Disabling bluetooth");

            mBluetoothAdapter.disable();
            pollForBluetoothStateChange(true);
        } else {
            Log.i(TAG, "toggleBluetooth: Enabling bluetooth");

            mBluetoothAdapter.enable();
            pollForBluetoothStateChange(false);
        }
    }

    public void toggleSound() {
        Log.d(TAG, "toggleSound() -- START: sSoundMode=" + sSoundMode);
        int soundmode = mAudioManager.getRingerMode();

        // Started before the switch with the mode read beforehand, so the thread waits until
        // getRingerMode differs from this value, whenever setRingerMode takes effect.
        pollForSoundStateChange(soundmode);

        // Cycles NORMAL → VIBRATE → SILENT → NORMAL; any other mode hits default and is left
        // unchanged, so the poll times out after about 5 seconds without a refresh.
        switch (soundmode) {

            case AudioManager.RINGER_MODE_NORMAL:
                Log.i(TAG, "toggleSound() -- Setting ringer mode from NORMAL to VIBRATE");
                // Entering vibrate also mutes the notification, system, ring and music streams and
                // gives a 300 ms vibration as feedback.
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

                Vibrator v = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
                break;

            case AudioManager.RINGER_MODE_SILENT:
                Log.i(TAG, "toggleSound: Setting ringer mode from SILENT to NORMAL");
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                Log.d(TAG, "toggleSound() -- soundmode is " + soundmode);

                // Unmuting of the four streams is repeated four times; the ringer mode read on
                // each pass feeds only the log line.
                for (int i = 0; i < 4; i++) {
                    mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                    mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    soundmode = mAudioManager.getRingerMode();
                    Log.d(TAG, "soundmode is " + soundmode + ", tries " + i);
                }


                // A failure to play the default notification sound is logged and does not stop the
                // volume step that follows.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(sContext, notification);
                    r.play();

                } catch (Exception e) {
                    Log.e(TAG, "Can't play notification sound.");
                }

                // Music volume is set to index 5 with flags 0, so the system shows no volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i(TAG, "toggleSound() -- Setting ringer mode from VIBRATE to SILENT");
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                break;

            default:
                break;
        }

        // Read back from the system rather than taken from the branch, so it holds whatever mode
        // is actually in effect.
        sSoundMode = mAudioManager.getRingerMode();
        Log.d(TAG, "toggleSound() -- END: sSoundMode=" + sSoundMode);
    }

    public void toggleFlash() {
        Log.d(TAG, "toggleFlash() -- START");

        FlashlightHelper flashlightHelper = FlashlightHelper.getInstance(sContext, (Activity)sContext);
        // isOn is read before toggleFlashlight so the poll knows which state it is waiting to
        // leave.
        boolean isOn = flashlightHelper.isFlashlightOn();

        flashlightHelper.toggleFlashlight();

        pollForFlashLightStateChange(isOn);
    }

    /**
     * Also called on each pass of the data poll thread; any exception from the reflective lookup
     * or invoke is logged, and the result stays false.
     */
    private boolean isMobileDataEnabled() {
        Log.d(TAG, "isMobileDataEnabled() -- START");

        boolean isEnabled = false;

        try {
            Method getMobileDataEnabledMethod = mConnectivityManager.getClass().
                    getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            isEnabled = (Boolean) getMobileDataEnabledMethod.invoke(mConnectivityManager);

        } catch (Exception e) {
            Log.e(TAG, "isMobileDataEnabled: Can't read setting: " + e);
            e.printStackTrace();
        }

        Log.d(TAG, "isMobileDataEnabled: Returning " + isEnabled);
        return isEnabled;
    }

    private void pollForWifiStateChange(final boolean startState) {
        Log.d(TAG, "pollForWifiStateChange() -- START");
        Log.v(TAG, "pollForWifiStateChange() -- startState: " + startState);

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "pollForWifiStateChange:run() -- START");

                try {
                    // The state is checked before each sleep, so a change that has already
                    // happened skips sleeping entirely; otherwise the loop sleeps at most
                    // MAX_CYCLES times.
                    for (int counter = 0; mWifiManager.isWifiEnabled() == startState && counter < MAX_CYCLES; counter++) {
                        Log.d(TAG, "pollForWifiStateChange:run() -- waiting: " + (counter + 1));
                        Thread.sleep(500);
                    }

                    // One last read decides: if the state never changed within the window, the
                    // thread ends without a refresh.
                    if (mWifiManager.isWifiEnabled() != startState) {
                        Log.d(TAG, "pollForWifiStateChange:run() -- wifi state changed");
                        updateCards();
                    }

                } catch (InterruptedException e) {
                    // An interrupt ends polling early with no refresh.
                    Log.e(TAG, "pollForWifiStateChange() - thead error", e);
                }
            }
        }).start();

    }

    private void pollForFlashLightStateChange(final boolean startState) {
        Log.d(TAG, "pollForFlashLightStateChange() -- START");
        Log.v(TAG, "pollForFlashLightStateChange() -- startState: " + startState);

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "pollForFlashLightStateChange::run() -- START");

                try {
                    int counter = 0;
                    // The flashlight helper is fetched again on this thread with the same stored
                    // Context, which must be an Activity.
                    FlashlightHelper flashlightHelper = FlashlightHelper.getInstance(sContext, (Activity)sContext);

                    // The two loops differ only in their wait condition: starting from on, wait
                    // while on; from off, wait while off. Either way a refresh happens only if the
                    // light ends up opposite to startState.
                    if (startState == true) {
                        while (flashlightHelper.isFlashlightOn() == true && counter < MAX_CYCLES) {
                            Log.d(TAG, "pollForFlashLightStateChange::run() -- waiting: " + (counter + 1));
                            counter++;
                            Thread.sleep(500);
                        }
                        if (flashlightHelper.isFlashlightOn() != startState) {
                            Log.d(TAG, "pollForFlashLightStateChange:run() -- flashlight state changed");
                            updateCards();
                        }

                    } else {
                        while (flashlightHelper.isFlashlightOn() != true && counter < MAX_CYCLES) {
                            Log.d(TAG, "pollForFlashLightStateChange::run() -- waiting: " + (counter + 1));
                            counter++;
                            Thread.sleep(500);
                        }
                        if (flashlightHelper.isFlashlightOn() == true) {
                            Log.d(TAG, "pollForFlashLightStateChange:run() -- flashlight state changed");
                            updateCards();
                        }

                    }


                } catch (InterruptedException e) {
                    Log.e(TAG, "pollForFlashLightStateChange() - thead error", e);
                }
            }
        }).start();

    }


    private void pollForDataStateChange(final boolean startState) {
        Log.d(TAG, "pollForDataStateChange() -- START");
        Log.v(TAG, "pollForDataStateChange() -- startState: " + startState);

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "pollForDataStateChange::run() -- START");

                try {
                    // Each check makes a reflective call, and a failed read counts as disabled, so
                    // with startState false a failing read keeps the loop waiting.
                    for (int counter = 0; isMobileDataEnabled() == startState && counter < MAX_CYCLES; counter++) {
                        Log.d(TAG, "pollForDataStateChange::run() -- waiting: " + (counter + 1));
                        Thread.sleep(500);
                    }

                    if (isMobileDataEnabled() != startState) {
                        Log.d(TAG, "pollForDataStateChange::run() -- data state changed");
                        updateCards();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "pollForDataStateChange() - thead error", e);
                }
            }
        }).start();

    }


    private void pollForSoundStateChange(final int startState) {
        Log.d(TAG, "pollForSoundStateChange() -- START");
        Log.v(TAG, "pollForSoundStateChange() -- startState: " + startState);

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "pollForSoundStateChange::run() -- START");

                try {
                    // Compares integer ringer modes, so a change to any other mode counts, not
                    // only the one toggleSound chose.
                    for (int counter = 0; mAudioManager.getRingerMode() == startState && counter < MAX_CYCLES; counter++) {
                        Log.d(TAG, "pollForSoundStateChange::run() -- waiting: " + (counter + 1));
                        Thread.sleep(500);
                    }

                    if (mAudioManager.getRingerMode() != startState) {
                        Log.d(TAG, "pollForSoundStateChange::run() -- sound state changed to: " + mAudioManager.getRingerMode());
                        updateCards();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "pollForSoundStateChange() - thead error", e);
                }
            }
        }).start();

    }

    private void pollForBluetoothStateChange(final boolean startState) {
        Log.d(TAG, "pollForBluetoothStateChange() -- START");
        Log.v(TAG, "pollForBluetoothStateChange() -- startState: " + startState);

        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "pollForBluetoothStateChange::run() -- START");

                try {
                    // Reads the adapter field set in initialize.
                    for (int counter = 0; mBluetoothAdapter.isEnabled() == startState && counter < MAX_CYCLES; counter++) {
                        Log.d(TAG, "pollForBluetoothStateChange::run() -- waiting: " + (counter + 1));
                        Thread.sleep(500);
                    }

                    if (mBluetoothAdapter.isEnabled() != startState) {
                        Log.d(TAG, "pollForBluetoothStateChange::run() -- bluetooth state changed");
                        updateCards();
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "pollForBluetoothStateChange() - thead error", e);
                }
            }
        }).start();
    }

    /**
     * Only changes the flag used by later refreshes; it does not itself trigger one.
     */
    public static void setSidebarOpen(boolean open) {
        sSidebarOpen = open;
    }

}
