package com.lanrodex.terrain.cards.carddataloaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.lanrodex.dash.sdk.Log;
import com.lanrodex.terrain.data.card.UserCardModel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothCardDataLoader extends AbstractCardDataLoader {
    private static final String TAG = BluetoothCardDataLoader.class.getSimpleName();
    /**
     * Static, so every loader shares one interface. It stays null until binding completes or the
     * reflective lookup succeeds, and onServiceDisconnected clears it.
     */
    private static IBluetoothA2dp mIbta;
    private List<BluetoothCardDevice> mDevices;

    /**
     * Static callback handed to bindService that sets and clears mIbta. disconnectFromDevice
     * unbinds it after a disconnect request.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIbta = IBluetoothA2dp.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mIbta = null;
        }
    };

    public BluetoothCardDataLoader(Context context, UserCardModel card) {
        super(context, card);
        // On API 17 and later the bind completes asynchronously, so mIbta may still be null when
        // this constructor returns.
        getIBluetoothA2dp(mContext);
    }

    @Override
    public void loadData() {
        Log.d(TAG, "loadData() -- START");
        getBluetoothDevices();
        renderDataToTemplate();
    }

    @Override
    public void renderDataToTemplate() {
        renderTemplate(new Object() {
            Object devices = mDevices;
            // mDevices must already be set by getBluetoothDevices, since size() is read here.
            // nodevices is true when nothing is bonded.
            boolean nodevices = (mDevices.size() == 0) ? true : false;
        });
    }

    public void launchURLOrIntent(String url) {

        Log.d(TAG, "launchURLOrIntent: launching " + url);
        // Only bluetooth: URLs are handled; any other URL does nothing. url must not be null, as
        // startsWith is called on it.
        if(url.startsWith("bluetooth:")){
            Log.d(TAG, "launchURLOrIntent: Starting app for url: "+url);
            Pattern myRegex = Pattern.compile("(bluetooth:)//(.*)");
            Matcher m = myRegex.matcher(url);
            if (m.matches()){
            	String bluetoothAddress = m.group(2);
            	// Looks only in the list from the last load, so an address bonded since then is
            	// not found and nothing happens.
            	BluetoothCardDevice device = getDevice(bluetoothAddress);
            	if(device != null) {
                    toggleConnection(device);
                }
            }
            else{
                Log.d(TAG, "launchURLOrIntent: URL " + url + " does not match regex for startapp.");
            }
        }
    }
    
    private void getBluetoothDevices() {
        Log.d(TAG, "getBluetoothDevices() -- START");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter() returns null on hardware without Bluetooth; the card then lists no
        // devices.
        if (bluetoothAdapter == null) {
            mDevices = new ArrayList<BluetoothCardDevice>();
            return;
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // A fresh list on every load, so a device unpaired since the last load disappears from the
        // card.
        mDevices = new ArrayList<BluetoothCardDevice>();
        for ( BluetoothDevice bt : pairedDevices) {
            Log.d(TAG, "getBluetoothDevices() - device:" + bt.getName());
            mDevices.add(new BluetoothCardDevice(bt));
        }
    }

    /**
     * Linear search returning the first device whose address equals the given text exactly, or
     * null. The comparison is case sensitive.
     */
    private BluetoothCardDevice getDevice(String address) {
        BluetoothCardDevice returnDevice = null;
        for(BluetoothCardDevice device : mDevices) {
            if (device.getAddress().equals(address)) {
                returnDevice = device;
                break;
            }
        }
        return returnDevice;
    }

    /**
     * Same search, keyed by a framework device's address.
     */
    private BluetoothCardDevice getDevice(BluetoothDevice device) {
        BluetoothCardDevice returnDevice = null;
        for(BluetoothCardDevice card : mDevices) {
            if (card.getAddress().equals(device.getAddress())) {
                returnDevice = card;
                break;
            }
        }
        return returnDevice;
    }

    private void toggleConnection(BluetoothCardDevice device) {
        Log.d(TAG, "toggleConnection() -- START");
        try {
            int connectionState = device.getConnectionState();
            // Only the two settled states act, so a tap while connecting or disconnecting is
            // ignored.
            switch(connectionState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Disconnect
                    disconnectFromDevice(device);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // connect
                    connectToDevice(device);
                    break;
                default:
                    break;
            }
        } catch(RemoteException re) {
            Log.e(TAG, "toggleConnection() - error", re);
        } catch(NullPointerException npe) {
            // Reached when mIbta is null, because getConnectionState calls through it.
            Log.w(TAG, "toggleConnection() - no service interface", npe);
        }
    }

    private void pollForStateChange(BluetoothCardDevice device, int startState) {
        Log.d(TAG, "pollForStateChange() -- START");
        // Any other start state starts no thread.
        if(startState == BluetoothProfile.STATE_CONNECTED
                || startState == BluetoothProfile.STATE_DISCONNECTED) {
            final int targetState = (startState == BluetoothProfile.STATE_CONNECTED)
                    ? BluetoothProfile.STATE_DISCONNECTED
                    : BluetoothProfile.STATE_CONNECTED;

            final BluetoothCardDevice targetDevice = device;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "pollForStateChange:run() -- START");
                    try {
                        int count=0;
                        // The state is checked before count++, so the loop sleeps at most ten
                        // times, about five seconds: counts 0 through 9 pass and count 10 ends it.
                        while(targetDevice.getConnectionState() != targetState && (count++) < 10) {
                            Log.d(TAG, "pollForStateChange:run() -- waiting: " + count);
                            Thread.sleep(500);
                        }
                        // Reloads only when the target state was reached; on timeout the card
                        // keeps its old view. loadData runs on this background thread.
                        if(targetDevice.getConnectionState() == targetState) {
                            loadData();
                        }
                    } catch(RemoteException re) {
                        Log.e(TAG, "pollForStateChange() - error", re);
                    } catch(InterruptedException ie) {
                        Log.e(TAG, "pollForStateChange() - thead error", ie);
                    }
                }
            });
            t.start();
        }
    }

    private void connectToDevice(BluetoothCardDevice device) {
        Log.d(TAG, "connectToDevice() -- START");
        // A bind started here completes asynchronously on API 17 and later, so mIbta can still be
        // null at the connect call. The resulting NullPointerException is caught and logged.
        if(mIbta == null) {
            getIBluetoothA2dp(mContext);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice turns the stored address into the framework device that the service call
        // takes.
        BluetoothDevice actual = bluetoothAdapter.getRemoteDevice(device.getAddress());
        try {
            Log.d(TAG, "connectToDevice() -- device:" + device.getName() + " -- trying to connect");
            mIbta.connect(actual, AttributionSource.myAttributionSource());
        } catch (NullPointerException npe) {
            Log.w(TAG, "connectToDevice() - no service interface", npe);
        } catch (Exception e) {
            Log.w(TAG, "connectToDevice() - error opening bt socket", e);
        }
        // Polls even if the connect call threw, watching for the device to reach connected.
        pollForStateChange(device, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void disconnectFromDevice(BluetoothCardDevice device) {
        Log.d(TAG, "disconnectFromDevice() -- device:" + device.getName());
        if(mIbta == null) {
            getIBluetoothA2dp(mContext);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice actual = bluetoothAdapter.getRemoteDevice(device.getAddress());
        try {
            Log.d(TAG, "disconnectFromDevice() -- device:" + device.getName() + " -- trying to disconnect");
            mIbta.disconnect(actual, AttributionSource.myAttributionSource());
            // Unbinds the shared connection right after the disconnect request. If disconnect
            // throws, this unbind is skipped.
            mContext.unbindService(mConnection);
        } catch (NullPointerException npe) {
            Log.w(TAG, "disconnectFromDevice() - no service interface", npe);
        } catch (Exception e) {
            Log.w(TAG, "disconnectFromDevice() - error opening bt socket", e);
        }
        pollForStateChange(device, BluetoothProfile.STATE_CONNECTED);
    }

    private static void getIBluetoothA2dp(Context context) {
        Log.d(TAG, "getIBluetoothA2dp() -- START");
        // JELLY_BEAN_MR1 is API 17. From there the service is bound by intent, and mIbta is filled
        // later by onServiceConnected.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Intent intent = new Intent(IBluetoothA2dp.class.getName());
            // A service intent names its package on API 21 and later.
            intent.setPackage("com.android.bluetooth");
            if(context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                Log.d(TAG, "getIBluetoothA2dp() -- Retrieved Bluetooth A2DP Service");
            } else {
                Log.e(TAG, "getIBluetoothA2dp() -- Could not bind to Bluetooth A2DP Service");
            }
        } else {
            try {
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                Class iBluetoothA2dpClass = Class.forName("android.bluetooth.IBluetoothA2dp");

                Method method = serviceManagerClass.getDeclaredMethod("getService", String.class);
                //Retrieve the bluetooth_a2dp service
                IBinder service = (IBinder)method.invoke(null, "bluetooth_a2dp");

                Class<?>[] inner = iBluetoothA2dpClass.getDeclaredClasses();

                Method asIterface = inner[0].getDeclaredMethod("asInterface", IBinder.class);
                asIterface.setAccessible(true);
                mIbta = (IBluetoothA2dp)asIterface.invoke(null, service);
            } catch (Exception e) {
                Log.e(TAG, "getIBluetoothA2dp() -- error with sdk 16 and under", e);
            }
        }
    }

    @Override
    protected void onLoadTaskCancelled() {
    }

    /**
     * Wraps a bonded device; its state queries go through the shared static mIbta.
     */
    private static class BluetoothCardDevice {
        private BluetoothDevice mDevice;
        public BluetoothCardDevice(BluetoothDevice device) {
            mDevice = device;
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }

        public String getName() {
            return mDevice.getName();
        }

        public String getAddress() {
            return mDevice.getAddress();
        }

        /**
         * Throws NullPointerException when mIbta is null, which toggleConnection catches.
         */
        public int getConnectionState() throws RemoteException {
            return mIbta.getConnectionState(mDevice, AttributionSource.myAttributionSource());
        }

        /**
         * Same query, but it reports disconnected instead of throwing when no service interface is
         * held.
         */
        public int getIsConnected() throws RemoteException {
            return (mIbta == null) ? BluetoothProfile.STATE_DISCONNECTED : mIbta.getConnectionState(mDevice, AttributionSource.myAttributionSource());
        }
    }
}
