/*
 * Collects analytics events on an Android device and posts them in batches to a tracking endpoint.
 * A caller gets a per-key instance from getInstance, then calls track. Each event is wrapped with
 * default device properties built by getDefaultEventProperties and appended to a shared JSON
 * array. When the array reaches the queue size, flush hands a string snapshot to a new thread,
 * whose FlushTask Base64-encodes it and posts it through postProperties. track and flush are
 * synchronized on the instance, so the array is never swapped in the middle of an append.
 */
package com.melroro.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melroro.utils.Base64Coder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelroRoAPI {
	
	/**
	 * Keyed by API key; reads and writes happen only inside the synchronized static getInstance.
	 */
	private static HashMap<String, MelroRoAPI> instanceMap = new HashMap<String, MelroRoAPI>();
	
	
	private String key;
	private String persistentUserId;
    /**
     * Batch size at which track triggers a flush; changed by setQueueSize.
     */
    private int THRESHOLD = 10;

    /**
     * Pending events, replaced by a new empty array on every flush.
     */
    private JSONArray trackRequests = null;
    private Context context;
	
	private MelroRoAPI(Context context, String key){
		this.key = key;
		this.trackRequests = new JSONArray();
		this.context = context;

        // With no context, a fixed id is used so the class can be built off a device, as main
        // does.
        if(context != null){
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            persistentUserId = tm.getDeviceId();
        }else{
            persistentUserId = "test";
        }
		
		
	}
	
	
	/**
	 * Returns one shared instance per key, created on the first request; later calls with the same
	 * key get that instance and their context is ignored. A null or empty key yields null.
	 */
	public static synchronized MelroRoAPI getInstance(Context context, String key){
		if(key == null || "".equals(key))
			return null;
		
		MelroRoAPI api = instanceMap.get(key);
		if(api == null){
			api = new MelroRoAPI(context, key);
			instanceMap.put(key, api);
		}
		
		return api;
		
	}

    /**
     * Not synchronized; the new size applies at the next check in track, and any size of 1 or less
     * flushes on every event.
     */
    public void setQueueSize(int size){
        THRESHOLD = size;
    }

    public synchronized void track(String eventname, JSONObject properties){

        try{
            JSONObject finalProperties = getDefaultEventProperties();
            if(finalProperties!=null){
                // Caller keys are copied over the defaults, so a caller key such as _ts replaces
                // the default value.
                Iterator<?> iter = properties.keys();
                while(iter.hasNext()){
                    String key = (String)iter.next();
                    finalProperties.put(key, properties.get(key));
                }
            }

            JSONObject event = new JSONObject();
            event.put("event", eventname);
            event.put("properties", finalProperties);
            this.trackRequests.put(event);

            Log.d("MelroRoAPI", "track: "+trackRequests.length());

            // With the default size of 10, the tenth queued event triggers the flush.
            if(this.trackRequests.length() >= THRESHOLD){
                this.flush();
            }
        }catch(JSONException e){
            Log.d("MelroRoAPI", "track: " + e.getLocalizedMessage());

        }
    }


    public synchronized void flush(){
        // The array is serialized here, under the lock, so the worker sends a fixed snapshot while
        // new events go into the fresh array created next.
        Thread flushThread = new Thread(new FlushTask(this.trackRequests.toString()));
        flushThread.start();
        trackRequests = new JSONArray();
    }


	/**
	 * Runs on its own thread for each flush; postProperties is static, so the task needs only the
	 * string.
	 */
	private class FlushTask implements Runnable{

        String events;

        FlushTask(String events){
            this.events = events;
        }

        public void run(){
            Log.d("Events: ", events.toString());
            String encodedData = Base64Coder.encodeString(this.events);
            postProperties(encodedData);
        }
    }
	
	/**
	 * Builds a fresh object per event. Entries whose lookup returns null (carrier, wifi,
	 * bluetooth) are left out rather than stored as null.
	 */
	private JSONObject getDefaultEventProperties() throws JSONException{

        JSONObject ret = new JSONObject();
		ret.put("_key", key);
        ret.put("_vid", persistentUserId);
		
		
		//TIMESTAMP
		long timeinseconds =  (new Date()).getTime() / 1000L;
		// Integer division by 1000 truncates: 12,345,678 ms becomes 12,345 s.
		ret.put("_ts", timeinseconds);
		ret.put("_ms_lib", "android");
        ret.put("_lib_version", MelroRoConfig.VERSION);
		
		//OS INFO
        ret.put("_os", "Android");
        ret.put("_os_version", android.os.Build.VERSION.RELEASE == null?"UNKNOWN":android.os.Build.VERSION.RELEASE);

        ret.put("_manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
        ret.put("_brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
        ret.put("_model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);
		
		//DISPLAY INFO
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    display.getMetrics(displayMetrics);
        ret.put("_screen_dpi",displayMetrics.densityDpi );
        ret.put("_screen_height", displayMetrics.heightPixels);
        ret.put("_screen_width", displayMetrics.widthPixels);

        String carrier = this.getCurrentNetworkOperator();
		if(carrier!=null){
            ret.put("_carrier", carrier);
        }
		
		Boolean isWifi = this.isWifiConnected();
		if(isWifi!=null){
			ret.put("_wifi", isWifi.booleanValue());
		}
		
		Boolean isBluetoothEnabled = this.isBluetoothEnabled();
		if(isBluetoothEnabled!=null){
			ret.put("_bluetooth_enabled", isBluetoothEnabled);
		}
		
		String bluetoothVersion = this.getBluetoothVersion();
		if(bluetoothVersion!=null){
			ret.put("_bluetooth_version",bluetoothVersion);
		}
		
		
		
		return ret;
	}
	
	/**
	 * Sends the batch as a URL-encoded form with a single field, data, holding the Base64 text.
	 * The response body is read and logged only for status 201. Other statuses are ignored and I/O
	 * errors are logged, and the batch is not resent.
	 */
	private static void postProperties(String encodedData) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(MelroRoConfig.BASE_URL);

		try {
            Log.d("MelroRoAPI:", "Data to be sent: " + encodedData);

			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("data", encodedData));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
	        HttpResponse response = httpclient.execute(httppost);
	        int responseCode = response.getStatusLine().getStatusCode();
			
	        switch (responseCode) {
            case 201:
            	HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String responseString = EntityUtils.toString(entity);
                    Log.d("MelroRoAPI:", "Response " + responseString);
                }
               
                default:
           	    break;
            }
			
	        
		} catch (ClientProtocolException e) {
            Log.e("MelroRoAPI", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("MelroRoAPI", e.getMessage(),  e);
		}		
	}
	
	/* Get whether WIFI is connected
	 * Requires: android.permission.ACCESS_NETWORK_STATE;
	 * Returns: true is the WIFI device is connected to an access point.
	 * null if no permission is acquired
	 */
	public Boolean isWifiConnected(){
		Boolean ret = null;
		// Without ACCESS_NETWORK_STATE the method returns null, so the caller omits _wifi.
		if(context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED){
			ConnectivityManager connmanager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			ret = wifiInfo.isConnected();
		}
		return ret;
	}
	
	/* Get whether Bluetooth is enabled
	 * Requires: none
	 * Returns: true is the bluetooth device is enabled
	 * null if there is no bluetooth device
	 */
	public Boolean isBluetoothEnabled(){
		Boolean ret = null;
		try{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter!=null){
				ret = bluetoothAdapter.isEnabled();
			}
		} catch (SecurityException e){
			// A SecurityException is treated like a missing adapter.
			ret = null;
		}
		return ret;
	}

	 /* Get the bluetooth version
	  * Requires: none
	  * Returns: bluetooth version eg: "none", "classic", "ble"
	  * null if it cannot determines
	  */
	public String getBluetoothVersion(){
		String ret = null;
		
		// Below API 8 this returns null; from API 18 BLE support is checked first, so a device
		// with both reports ble.
		if(android.os.Build.VERSION.SDK_INT >= 8){
			ret = "none";
			if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
				ret = "ble";
			}else if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)){
				ret = "classic";
			}
		}
		
		return ret;
	}
	
	/* Get the phone radio type
	  * Requires: none
	  * Returns: Possible return values:
	  * 	PHONE_TYPE_NONE no radio
	 	  PHONE_TYPE_GSM GSM
		  PHONE_TYPE_CDMA CDMA
		  PHONE_TYPE_SIP no radio but SIP? 
	  * null on error
	  */
	public String getPhoneRadioType(){
		String ret=null;
		
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager!=null){
			// Any other phone type leaves the result null.
			switch(telephonyManager.getPhoneType()){
				case TelephonyManager.PHONE_TYPE_NONE:
					ret = "none";
					break; 
				case TelephonyManager.PHONE_TYPE_GSM:
					ret = "gsm";
					break; 
				case TelephonyManager.PHONE_TYPE_CDMA:
					ret = "cdma";
					break;
				case TelephonyManager.PHONE_TYPE_SIP:
					ret = "sip";
					break;
			}
		}
		return ret;
	}
		
	
	public String getCurrentNetworkOperator(){
		String ret=null;
		
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		if(telephonyManager!=null){
			ret = telephonyManager.getNetworkOperatorName();
		}
		return ret;
	}

	public static void main(String args[]) throws Exception{
		
		// Queue size 1 makes every track call flush immediately. The same properties object gains
		// one key per pass, so the event from pass i carries Prop0 through Prop i.
		MelroRoAPI api = MelroRoAPI.getInstance(null, "TEST KEY");
        api.setQueueSize(1);
        JSONObject properties = new JSONObject();
        for(int i = 0; i < 20; i++){
            properties.put("Prop"+i, "value"+i);
            api.track("TestEvent", properties);
        }

        api.track("search", properties);
		
	}
	

	

}
