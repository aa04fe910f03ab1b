package com.lanrodex.dash.sdk.location;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lanrodex.terrain.utils.Hardware;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for determining, geocoding and saving locations.
 * The last saved lat/lng is kept in the app sharedprefs and refreshed when stale.
 */
public class LocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * checks if provider enabled based on criteria set and return provider from each
     *
     * @param locationManager - system locationManager service
     * @return supplied string of provider enabled else null if no provider is enabled
     */
    public static String getAvailLocationProvider(LocationManager locationManager) {
        String availableProvider = null;

        // add criteria to use location from each provider
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setCostAllowed(true);

        //fetch the provider from criteria
        availableProvider = locationManager.getBestProvider(criteria, true);

        return availableProvider;
    }


    /**
     * Calls an implicit intent to enable the location settings in the Android
     * phone.
     *
     * @param context - calling context
     */
    public static void enableLocationSettings(Context context) {
        Log.d(TAG, "enableLocationSettings() -- START");

        //Geolocation settings are not enabled so prompt the user
        // with an implicit intent
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // to resolve within the OS app, the intent does not expect a Result
        // so starting it in a new, cleared task
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Exception: Unable to start activity as activity not found. " + e.getMessage());
        }
        Log.d(TAG, "enableLocationSettings() -- END");
    }

    public static String getFriendlyLocation(Context context, double lat, double lon) {
        String friendlyLoc = null;
        // Without a connection the geocoder is not tried, and null is returned.
        if (Hardware.isNetworkAvailable(context)) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                // Only the first match is formatted, and null stays the result when none is found.
                if (addresses.size() > 0)
                    friendlyLoc = getAddressString(addresses.get(0));

            } catch (IOException e) {
                Log.w(TAG, "getFriendlyLocation() -- WARN: no friendly location for the supplied lat/lon (" +
                        lat + "/" + lon + ") : " + e);
            }
        }

        return friendlyLoc;
    }

    /**
     * Get information about the current location in the form of a formatted string.
     * This is basically the locality of the location.
     *
     * @param context  - calling context
     * @param receiver - Result callback receiver
     */
    public static void getCurrentLocation(Context context, final ResultReceiver receiver) {
        //get the saved location
        SavedLocation location = getLastSavedLocation(context);

        //get the address of the location
        getAddressForLocation(context, location.getLatitude(), location.getLongitude(),
                new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 0: // success
                                StringBuffer currentLocation = new StringBuffer();
                                // The inner receiver puts a single Address here, not the list the
                                // task produced.
                                Address address = resultData.getParcelable(GeoCoderTask.RESULT);

                                boolean comma = false;
                                if (address != null && address.getLocality() != null) {
                                    if (comma) {
                                        currentLocation.append(", ");
                                    } else
                                        comma = true;
                                    currentLocation.append(address.getLocality());
                                }

                                Log.v(TAG, "getCurrentLocation::onReceiveResult() -- address: " + currentLocation.toString());

                                Bundle result = new Bundle();
                                result.putString(GeoCoderTask.RESULT, currentLocation.toString());

                                // The caller receives a String under RESULT, which is empty when
                                // the address has no locality.
                                receiver.send(resultCode, result);
                                break;

                            case 1: // error
                                Log.w(TAG, "getCurrentLocation::onReceiveResult() -- ERROR status received");
                                receiver.send(resultCode, resultData);
                                break;

                            // Unknown codes are dropped, so the outer receiver is never called for
                            // them.
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Gets the address information for a latitude and longitude pair.
     *
     * @param context  - calling context
     * @param receiver - Result callback receiver
     */
    public static void getAddressForLocation(Context context, double lat, double lon, final ResultReceiver receiver) {
        //setup the input as parameters to the task
        ContentValues values = new ContentValues();
        values.put(GeoCoderTask.SEARCH_TYPE, GeoCoderTask.TYPE_LATLNG);
        values.put(GeoCoderTask.LAT, lat);
        values.put(GeoCoderTask.LON, lon);

        // With a null Handler, onReceiveResult runs on whatever thread calls send(), here the
        // task's background thread.
        GeoCoderTask task = new GeoCoderTask(context, new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: // success
                        List<Address> addresses = (List<Address>) resultData.getSerializable(GeoCoderTask.RESULT);
                        // An empty or missing list is reported as error code 1 with a null bundle,
                        // so callers must not read data from an error result.
                        if ((addresses == null) || (addresses.size() <= 0)) {
                            Log.w(TAG, "getAddressForLocation::onReceiveResult() -- null result data");
                            receiver.send(1, null);
                        } else {
                            Address address = addresses.get(0);
                            // The bundle is reused. The list is dropped, and only the first
                            // Address is passed on as a Parcelable under the same RESULT key.
                            resultData.clear();
                            resultData.putParcelable(GeoCoderTask.RESULT, address);

                            receiver.send(resultCode, resultData);
                        }
                        break;

                    case 1: // error
                        Log.w(TAG, "getAddressForLocation::onReceiveResult() -- ERROR status received");
                        receiver.send(resultCode, resultData);
                        break;

                    default:
                        break;
                }
            }
        });
        task.execute(values);
    }

    /**
     * Convert the supplied locaton for friendly string representation
     *
     * @param addr - Address object which is constructed from geo coded location
     * @return string version of the location
     */
    public static String getAddressString(Address addr) {
        StringBuilder sb = new StringBuilder();

        sb.append((addr.getAddressLine(0) != null) ? (addr.getAddressLine(0) + ", ") : "");
        sb.append((addr.getLocality() != null) ? (addr.getLocality() + ", ") : "");
        sb.append((addr.getAdminArea() != null) ? (addr.getAdminArea() + ", ") : "");
        sb.append((addr.getPostalCode() != null) ? (addr.getPostalCode() + ", ") : "");
        // The country has no trailing separator. If it is null, the string ends with ", ", and an
        // Address with no fields gives "".
        sb.append((addr.getCountryName() != null) ? addr.getCountryName() : "");

        return sb.toString();
    }

    /**
     * Checks if gps provider is enabled or not
     */
    public static boolean isGpsProviderEnabled(Context context, LocationManager lm) {
        boolean isEnabled = false;
        try {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isEnabled = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "LOCATIONDETECT: " + e);
        }
        Log.d(TAG, "LOCATIONDETECT: GPS_PROVIDER isEnabled=" + isEnabled);
        return isEnabled;
    }

    /**
     * Checks if the network location provider is enabled and wifi is connected.
     *
     * @param lm      - LocationManager service obj
     */
    public static boolean isNetworkProviderEnabled(Context context, LocationManager lm) {
        boolean isEnabled = false;
        try {
            // Network location counts as enabled only when the provider is on and a Wi-Fi network
            // is connected.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && isWifiEnabled(context)) {
                isEnabled = true;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "LOCATIONDETECT: " + e);
        }
        Log.d(TAG, "LOCATIONDETECT: NETWORK_PROVIDER isEnabled=" + isEnabled);
        return isEnabled;
    }

    /**
     * Checks if wifi is connected or not through the network connection manager service
     *
     * @return true - wifi is connected, false - not connected
     */
    public static boolean isWifiEnabled(Context context) {
        boolean haveConnectedWifi = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Matches on the type name string, case-insensitively; any connected Wi-Fi entry makes
            // the result true.
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
        }

        return haveConnectedWifi;
    }

    /**
     * Gets the nearby present locations from the given location upto the max results suppplied.
     *
     * @param context       - calling context
     * @param lat           - supplied latitude
     * @param lon           - supplied longitude
     * @param maxLocations  - maximum number of locations to try and get
     * @return the addresses found, or null if the geocoder failed
     */
    public static List<Address> getNearbyLocations(Context context, double lat, double lon, int maxLocations) {
        List<Address> locations = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Stays null on IOException, which is distinct from an empty list meaning no matches.
            locations = geocoder.getFromLocation(lat, lon, maxLocations);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return locations;
    }

    /**
     * Gets the all the addresses based on the given address name.
     *
     * @param context        - calling context
     * @param addressName    - supplied address
     * @param maxLocations   - max number of retrieve results to try and get locations from the supplied address.
     * @param receiver       - Result callback receiver
     */
    public static void getAddressesFromAddressName(Context context, String addressName,
                                                   int maxLocations, final ResultReceiver receiver) {
        //setup the input as parameters to the task
        ContentValues values = new ContentValues();
        values.put(GeoCoderTask.SEARCH_TYPE, GeoCoderTask.TYPE_ADDRESS);
        values.put(GeoCoderTask.ADDRESS, addressName);
        values.put(GeoCoderTask.MAX_RESULTS, maxLocations);

        GeoCoderTask task = new GeoCoderTask(context, receiver);
        task.execute(values);
    }

    /**
     * Determines if the point is within the given distance of the center point
     *
     * @param distance in meters from the center point
     * @param cLat     - center point latitude
     * @param cLon     - center point longitude
     * @param pLat     - point latitude
     * @param pLon     - point longitude
     * @return true if the point is within the distance
     */
    public static boolean locationWithinRadius(float distance, double cLat, double cLon, double pLat, double pLon) {
        // Inclusive: a point exactly at the distance counts as inside. The distance is in meters.
        return (distanceBetween(cLat, cLon, pLat, pLon) <= distance);
    }

    /**
     * Get distance between two points based on latitude/longitude
     *
     * @param srcLat  - source latitude
     * @param srcLon  - source longitude
     * @param destLat - destination latitude
     * @param destLon - destination longitude
     * @return float value of distance between two points
     */
    public static float distanceBetween(double srcLat, double srcLon, double destLat, double destLon) {
        Location srcLocation = new Location("pointA");
        srcLocation.setLatitude(srcLat);
        srcLocation.setLongitude(srcLon);
        Location destLocation = new Location("pointB");
        destLocation.setLatitude(destLat);
        destLocation.setLongitude(destLon);

        return distanceBetween(srcLocation, destLocation);
    }

    /**
     * Get distance between two points based on latitude/longitude
     *
     * @param locA - source location point
     * @param locB - destination location point
     * @return float value of distance between two points
     */
    public static float distanceBetween(Location locA, Location locB) {
        // Both points are required; null throws instead of returning a distance.
        if (locA == null || locB == null)
            throw new IllegalArgumentException("location points cannot be null");

        return locA.distanceTo(locB);
    }

    /**
     * Get the last saved location for this application.
     * If there is no saved location or it is older than {@link LocationConstants#MAX_TIME}, this method asks
     * {@link LastLocationFinder} for the last best location, falling back to a default location.
     *
     * @param context - calling context
     */
    public static SavedLocation getLastSavedLocation(Context context) {
        // All save/get helpers here share this prefs file and these key names. A key renamed in
        // one place must be renamed in its partner.
        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);

        //check the saved lat/lng
        double lat = Double.parseDouble(
                prefs.getString("loc_latitude", Double.toString(-1000.0))
        );
        double lon = Double.parseDouble(
                prefs.getString("loc_longitude", Double.toString(-1000.0))
        );
        long tstamp = prefs.getLong("save_elapsed_time", -1);

        Log.d(TAG, "LOCATIONDETECT: getLastSavedLocation() -- (SharedPrefs) lat=" + lat + ", lon=" + lon +
                ", tstamp=" + tstamp);

        // -1000.0 is the "never saved" default for both coordinates. It lies outside every real
        // latitude and longitude, so it cannot clash with a stored fix. Math.abs makes a timestamp
        // more than MAX_TIME in the future count as stale too, not only one that is too old.
        if (-1000.0 == lat || -1000.0 == lon || tstamp == -1 ||
                (Math.abs(System.currentTimeMillis() - tstamp) > LocationConstants.MAX_TIME)) {
            Log.d(TAG, "LOCATIONDETECT: getLastSavedLocation() -- no or stale lat/lon, asking LastLocationFinder..");

            // Only fixes newer than now minus MAX_TIME are accepted. A fix found here is saved, so
            // the next call within MAX_TIME reads it from prefs.
            Location lastKnownLocation = new LastLocationFinder(context).getLastBestLocation(
                    LocationConstants.MAX_DISTANCE,
                    System.currentTimeMillis() - LocationConstants.MAX_TIME,
                    false
            );

            if (lastKnownLocation != null) {
                Log.d(TAG, "LOCATIONDETECT: getLastSavedLocation() -- OK: got valid lat/lon from LastLocationFinder..");
                lat = lastKnownLocation.getLatitude();
                lon = lastKnownLocation.getLongitude();
                saveLocation(context, lat, lon);
            } else {
                Log.w(TAG, "LOCATIONDETECT: getLastSavedLocation() -- unable to get valid lat/lon, resorting to default");
                // Fallback coordinates used when neither prefs nor the finder give a fix. They are
                // not saved, so every later call asks the finder again.
                lat = 37.447752;
                lon = -122.159657;
            }
        }

        // The timestamp returned is the one read from prefs, not the refresh time. After the
        // fallback it can still be -1, so isValid() reports false even though usable coordinates
        // are returned.
        return new SavedLocation(lat, lon, tstamp);
    }

    public static boolean hasValidLocation(Context context) {
        return getLastSavedLocation(context).isValid();
    }

    /**
     * Saves the location to app sharedprefs
     *
     * @param context  - calling context
     */
    public static void saveLocation(Context context, double latitude, double longitude) {
        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("loc_latitude", Double.toString(latitude));
        prefsEditor.putString("loc_longitude", Double.toString(longitude));
        // Wall-clock millis, compared with currentTimeMillis in getLastSavedLocation to judge
        // staleness.
        prefsEditor.putLong("save_elapsed_time", System.currentTimeMillis());

        prefsEditor.apply();

        Log.v(TAG, "LOCATIONDETECT: saveLocation() -- OK: saved lat=" + latitude + ", lon=" + longitude);
    }

    /**
     * Saves the user activity
     * to app sharedprefs
     *
     * @param context      - calling context
     * @param userActivity - Activity performed by user
     */
    public static void saveLastUserActivity(Context context, UserActivity userActivity) {
        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("user_activity_name", userActivity.mActivityName);
        prefsEditor.putLong("user_activity_tstamp", userActivity.mTimeStamp);
        prefsEditor.putInt("user_activity_confidence", userActivity.mConfidence);

        // commit() writes synchronously on the calling thread, unlike the apply() used by the
        // other savers.
        prefsEditor.commit();
    }

    /**
     * get the user activity stored in app shared prefs
     *
     * @param context - calling context
     * @return UserActivity - null if no activity name or timestamp is stored
     */
    public static UserActivity getLastUserActivity(Context context) {
        UserActivity userActivity = null;

        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);
        String activityName = prefs.getString("user_activity_name", null);
        long tstamp = prefs.getLong("user_activity_tstamp", -1);
        int confidence = prefs.getInt("user_activity_confidence", 0);

        // An empty stored name counts as no activity, the same as a missing one.
        if (!TextUtils.isEmpty(activityName) && tstamp != -1) {
            userActivity = new UserActivity(activityName, tstamp, confidence);
        }

        return userActivity;
    }

    public static void saveLastCity(Context context, City city) {
        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("loc_city_name", city.mCityName);
        prefsEditor.putLong("loc_city_tstamp", city.mTimeStamp);
        // Stored as floats, so the coordinates lose precision to about seven significant digits.
        // Saving and reading back will not give the exact doubles.
        prefsEditor.putFloat("loc_city_lat", (float)city.mLatitude);
        prefsEditor.putFloat("loc_city_lon", (float)city.mLongitude);

        prefsEditor.apply();
    }

    public static City getLastCity(Context context) {
        City city = null;

        SharedPreferences prefs = context.getSharedPreferences("com.lanrodex.terrain.sharedprefs", Context.MODE_PRIVATE);
        String cityName = prefs.getString("loc_city_name", null);
        long tstamp = prefs.getLong("loc_city_tstamp", -1);
        // -1 is only the read default; a city is returned whenever its name and timestamp exist,
        // whatever the coordinates.
        double lat = prefs.getFloat("loc_city_lat", -1);
        double lon = prefs.getFloat("loc_city_lon", -1);

        if (!TextUtils.isEmpty(cityName) && tstamp != -1) {
            city = new City(cityName, tstamp, lat, lon);
        }

        return city;
    }

    /**
     * Runs one Geocoder lookup per execute(), reading its inputs from the first ContentValues.
     * Results are sent to the receiver as code 0 with the address list under RESULT.
     */
    public static class GeoCoderTask extends AsyncTask<ContentValues, Void, List<Parcelable>> {
        private static final String TAG = GeoCoderTask.class.getSimpleName();

        /**
         * Search type: look up addresses by the supplied address name.
         */
        public static final int TYPE_ADDRESS = 0x0;
        /**
         * Search type: look up addresses by the supplied latitude and longitude.
         */
        public static final int TYPE_LATLNG = 0x1;
        /**
         * Search type: components (not handled by the task).
         */
        public static final int TYPE_COMPONENTS = 0x1 << 1;
        /**
         * Search type: sensor (not handled by the task).
         */
        public static final int TYPE_SENSOR = 0x3;

        // key values for input to geo coder task
        /**
         * input string suppplied intent value to search type
         */
        public static final String SEARCH_TYPE = "search_type";
        /**
         * input string suppplied intent value to latitude
         */
        public static final String LAT = "lat";
        /**
         * input string suppplied intent value to longitude
         */
        public static final String LON = "lon";
        /**
         * input string suppplied intent value to address
         */
        public static final String ADDRESS = "address";
        /**
         * input string suppplied intent value to components
         */
        public static final String COMPONENTS = "components";
        /**
         * input string suppplied intent value to sensors
         */
        public static final String SENSOR = "senseor";
        /**
         * constant used to get the maximum possible number of locations.
         */
        public static final String MAX_RESULTS = "max_results";

        /**
         * constant used to store the resultants locations from the task.
         */
        public static final String RESULT = "result";

        public static final int DEFAULT_MAX_RESULTS = 10;
        private ResultReceiver _receiver;
        private Context _context;

        public GeoCoderTask(Context context, ResultReceiver receiver) {
            super();
            _receiver = receiver;
            _context = context;
        }

        @Override
        protected List<Parcelable> doInBackground(ContentValues... params) {
            Log.d(TAG, "doInBackground() -- START");
            List<Parcelable> addresses = null;

            ContentValues values = params[0];
            // SEARCH_TYPE must be present. A missing key makes the unboxing of a null Integer
            // throw.
            int searchType = values.getAsInteger(SEARCH_TYPE);

            addresses = new ArrayList<Parcelable>();
            Geocoder geocoder = new Geocoder(_context, Locale.getDefault());
            Bundle bundle = null;

            // get the address based on what type of search is being done
            // and send the results to the receiver.
            bundle = new Bundle();
            Log.v(TAG, "doInBackground() -- search_type:" + searchType);
            switch (searchType) {
                case TYPE_ADDRESS:
                    // get the default values if any were supplied by task
                    String address = values.getAsString(ADDRESS);
                    Integer maxResults = values.getAsInteger(MAX_RESULTS);
                    // No MAX_RESULTS value falls back to 10.
                    maxResults = (maxResults == null) ? DEFAULT_MAX_RESULTS : maxResults;

                    try {
                        addresses.addAll(geocoder.getFromLocationName(address, maxResults));
                    } catch (IOException e) {
                        Log.w(TAG, "doInBackground() -- could not get address", e);
                        // On an address lookup failure error code 1 is sent with an empty bundle.
                        _receiver.send(1, bundle);
                        break;
                    }
                    // The cast holds because addresses is always an ArrayList, which is
                    // Serializable. The reader casts it back to List<Address>.
                    bundle.putSerializable(RESULT, (Serializable) addresses);
                    _receiver.send(0, bundle);
                    break;

                case TYPE_COMPONENTS:
                    break;

                case TYPE_LATLNG:
                    // get the default values if any were supplied by task
                    double lat = values.getAsDouble(LAT);
                    double lon = values.getAsDouble(LON);

                    try {
                        // A failed lat/lng lookup still sends code 0 with an empty list.
                        // getAddressForLocation is what turns that empty list into error code 1.
                        addresses.addAll(geocoder.getFromLocation(lat, lon, 1));
                    } catch (IOException e) {
                        Log.w(TAG, "doInBackground() -- could not get address", e);
                    }
                    bundle.putSerializable(RESULT, (Serializable) addresses);
                    _receiver.send(0, bundle);
                    break;

                case TYPE_SENSOR:
                    break;

                default: //noop
            }

            // Results never go through onPostExecute. They are sent to the receiver from inside
            // doInBackground, so the callbacks run on the background thread.
            return null;
        }
    }
}
