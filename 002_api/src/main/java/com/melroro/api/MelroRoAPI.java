/*
 * Collects analytics events in memory and posts them in batches to a tracking endpoint.
 * getInstance hands out one object per key; track lays the caller's properties over device and app
 * defaults from getDefaultEventProperties and appends the event to a shared JSON array. When the
 * array reaches the queue size, or when flush is called, its text goes to a FlushTask on a new
 * thread, which Base64-encodes it and sends it through postProperties, and the array is replaced
 * by an empty one. The probes behind the defaults return null when a value can't be read, and the
 * matching key is then left out.
 */
package com.melroro.api;

import android.Manifest;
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
   * Sent as _key with every event, and also the key this object is stored under in instanceMap.
   */
  private String key;
  /**
   * Sent as _vid with every event: the telephony device ID, or "test" when built without a
   * Context.
   */
  private String persistentUserId;
  private Context context;

  /**
   * One instance per key, filled by getInstance while holding the class lock.
   */
  private static HashMap<String, MelroRoAPI> instanceMap = new HashMap<String, MelroRoAPI>();

  private MelroRoAPI(Context context, String key) {
    this.key = key;
    this.trackRequests = new JSONArray();
    this.context = context;
    if (context != null) {
      final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      persistentUserId = tm.getDeviceId();
    }
    else {
      // Without a Context there is no TelephonyManager to ask, so a fixed id is used; main relies
      // on this.
      persistentUserId = "test";
    }
  }

  /**
   * Returns null for a null or empty key. A later call with the same key returns the cached object
   * and ignores its context argument, so the first Context given for a key is the one kept.
   */
  public synchronized static MelroRoAPI getInstance(Context context, String key) {
    if (key == null || "".equals(key)) {
      return null;
    }

    MelroRoAPI instance = instanceMap.get(key);

    if (instance == null) {
        instance = new MelroRoAPI(context, key);
        instanceMap.put(key, instance);
    }
    return instance;
  }

  /*
   * Number of JSONObject's in an array before flush
   */
  private int THRESHOLD = 10;

  public void setQueueSize(int size) {
      THRESHOLD = size;
  }

  private JSONArray trackRequests;
  /**
   * Caller properties are copied over the defaults, so a caller key such as _ts replaces the
   * default value. Any JSONException drops the event with nothing logged.
   */
  public void track(String eventname, JSONObject properties) {
    try {
        final JSONObject finalProperties = getDefaultEventProperties();
        if (finalProperties != null) {
            for (Iterator iter = properties.keys(); iter.hasNext();) {
                String key = (String)iter.next();
                finalProperties.put(key, properties.get(key));
            }
          }
          JSONObject event = new JSONObject();
          event.put("event", eventname);
          event.put("properties", finalProperties);
          trackRequests.put(event);
          Log.d(MelroRoAPI.class.getSimpleName(), "track: " + trackRequests.length());
          if (trackRequests.length() >= THRESHOLD) {
              flush();
          }
    } catch (JSONException e) {
    }
      
  }

  /**
   * The buffer is turned into a string before the thread starts and is then replaced, so events
   * tracked afterwards go into the new array, not this batch. Each call starts its own thread,
   * even when the buffer is empty, in which case "[]" is posted.
   */
  public void flush() {
      final Thread t = new Thread(new FlushTask(trackRequests.toString()));
      t.start();
      trackRequests = new JSONArray();
  }

  
  private JSONObject getDefaultEventProperties() throws JSONException {
    final JSONObject ret = new JSONObject();
    ret.put("_key", key);
    ret.put("_vid", persistentUserId);
    final long timeinmillis = (new java.util.Date()).getTime();
    // Integer division truncates, e.g. 1500 ms becomes 1 second.
    final long timeinseconds = timeinmillis / 1000;
    ret.put("_ts", timeinseconds); // in seconds
    ret.put("_ms_lib", "android");
    ret.put("_lib_version", MelroRoConfig.VERSION);

    ret.put("_os", "Android");
    ret.put("_os_version", Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE);

    ret.put("_manufacturer", Build.MANUFACTURER == null ? "UNKNOWN" : Build.MANUFACTURER);
    ret.put("_brand", Build.BRAND == null ? "UNKNOWN" : Build.BRAND);
    ret.put("_model", Build.MODEL == null ? "UNKNOWN" : Build.MODEL);

    // Screen metrics come from the default display through the stored context, so a Context must
    // have been given.
    final DisplayMetrics displayMetrics = new DisplayMetrics();
    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getMetrics(displayMetrics);
    ret.put("_screen_dpi", displayMetrics.densityDpi);
    ret.put("_screen_height", displayMetrics.heightPixels);
    ret.put("_screen_width", displayMetrics.widthPixels);

    // Optional values are added only when their probe returns non-null, so the server sees the key
    // absent rather than null.
    final String carrier = getCurrentNetworkOperator();
    if (null != carrier) {
      ret.put("_carrier", carrier);
    }

    final Boolean isWifi = isWifiConnected();
    if (null != isWifi) {
        ret.put("_wifi", isWifi);
    }

    final Boolean isBluetoothEnabled = isBluetoothEnabled();
    if (isBluetoothEnabled != null) {
        ret.put("_bluetooth_enabled", isBluetoothEnabled);
    }

    final String bluetoothVersion = getBluetoothVersion();
    if (bluetoothVersion != null) {
        ret.put("_bluetooth_version", bluetoothVersion);
    }
    return ret;
  }

  /**
   * Holds one batch as serialized JSON array text and sends it from a worker thread rather than
   * the thread that called flush.
   */
  private class FlushTask implements Runnable {
      String events ;
      FlushTask(String events){
          this.events = events;
      }

    @Override
    public void run() {
        Log.d("Events: ",events.toString());
        final String encodedData = Base64Coder.encodeString(events.toString());
        postProperties(encodedData);
    }
  } ;
  
  /**
   * Sends the batch as a single form field named data to BASE_URL. Only a 201 reply has its body
   * read and logged; other status codes are ignored, and protocol or I/O errors are only logged,
   * so the batch is not sent again.
   */
  private void postProperties(final String encodedData) {
      final HttpClient httpclient = new DefaultHttpClient();
      final HttpPost httppost = new HttpPost(MelroRoConfig.BASE_URL);
      try {
        Log.d("MelroRoAPI:", "Data to be sent: " + encodedData);
          // Add your data
          final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
          nameValuePairs.add(new BasicNameValuePair("data", encodedData));
          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
          // Execute HTTP Post Request
          final HttpResponse httpResponse = httpclient.execute(httppost);
          int responseCode = httpResponse.getStatusLine().getStatusCode();
          switch(responseCode) {
          case 201:
              final HttpEntity entity = httpResponse.getEntity();
              if(entity != null){
                  final String responseBody = EntityUtils.toString(entity);
                  Log.d("MelroRoAPI:", "Response " + responseBody);
              }
              break;
          }
      } catch (ClientProtocolException e) {
         Log.e("MelroRoAPI", e.getMessage(), e);
      } catch (IOException e) {
          Log.e("MelroRoAPI", e.getMessage(), e);
      }
  }

  /**
   * Null when neither the caller nor this app holds ACCESS_NETWORK_STATE; otherwise whether the
   * Wi-Fi network is connected.
   */
  public Boolean isWifiConnected() {
    Boolean ret = null;
    //  Permission check
    int res = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
    if (PackageManager.PERMISSION_GRANTED == res) {
      ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      ret = wifiInfo.isConnected();
    }
    return ret;
  }

  /**
   * Null when the device has no Bluetooth adapter or the check throws SecurityException.
   */
  public Boolean isBluetoothEnabled ()
  {
      Boolean isBluetoothEnabled = null;
      try {
          BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          if (bluetoothAdapter != null) {
              isBluetoothEnabled = bluetoothAdapter.isEnabled();
          }
      } catch (SecurityException ex) {
          
      }
      return isBluetoothEnabled;
  }

  /**
   * Null below API 8; from 8 on, "none" unless a feature matches. From API 18, LE support gives
   * "ble"; otherwise, including on 18+ without LE, classic Bluetooth gives "classic".
   */
  public String getBluetoothVersion ()
  {
      String bluetoothVersion = null;
      if (android.os.Build.VERSION.SDK_INT >= 8) {
          bluetoothVersion = "none";
          if (android.os.Build.VERSION.SDK_INT >= 18 &&
                  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
              bluetoothVersion = "ble";
          } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
              bluetoothVersion = "classic";
          }
      }
      return bluetoothVersion;
  }

  /**
   * Maps the telephony phone type to a short name; unknown types and a missing TelephonyManager
   * give null.
   */
  public String getPhoneRadioType ()
  {
      String ret = null;
      final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
          switch(telephonyManager.getPhoneType()) {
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
          default:
              ret = null;
          }
      }
      return ret;
  }

  /**
   * Null only when no TelephonyManager is available; otherwise the operator name the platform
   * reports.
   */
  public String getCurrentNetworkOperator()  {
      String ret = null;
      final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
          ret = telephonyManager.getNetworkOperatorName();
    
    }
      return ret;
  }

  /**
   * Runs with no Context and a queue size of 1, so each track call should flush at once. The same
   * properties object grows each pass, so the call in pass i carries Prop0 through Prop(i).
   */
  public static void main(String[] args) throws Exception {
    MelroRoAPI api = MelroRoAPI.getInstance(null, "TEST KEY");
    api.setQueueSize(1);
    JSONObject properties = new JSONObject();
    for (int i = 0; i < 20; i++) {
        properties.put("Prop" + i, "value" + i);
        api.track("TestEvent", properties);
    }

    api.track("search", properties);
  }
}
