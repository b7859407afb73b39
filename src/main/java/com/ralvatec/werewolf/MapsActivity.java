package com.ralvatec.werewolf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Opened by MainActivity's "location" interface with the extra "provider". It takes the last
 * known location of that provider, or waits up to WAIT_MS for a fresh one, and sends it to the
 * game as "locationSuccess" {latitude, longitude, accuracy, provider, time}, or "locationFailed"
 * with the reason.
 * Then it finishes. It shows nothing.
 */
public class MapsActivity extends Activity {

    private static final String TAG = "MapsActivity";
    /** How long to wait for a fix when the provider has no last known location. */
    static final long WAIT_MS = 10000;

    private LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean answered = false;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                succeed(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            fail("provider disabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail("no location from the provider within " + WAIT_MS / 1000 + " s");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String provider = getIntent().getStringExtra("provider");
        if (provider == null || provider.length() == 0) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            fail("no location service");
            return;
        }
        try {
            if (!locationManager.getAllProviders().contains(provider)) {
                fail("no such provider: " + provider);
                return;
            }
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                succeed(last);
                return;
            }
            if (!locationManager.isProviderEnabled(provider)) {
                fail("provider disabled: " + provider);
                return;
            }
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            handler.postDelayed(timeout, WAIT_MS);
        } catch (SecurityException e) {
            fail("no location permission");
        } catch (IllegalArgumentException e) {
            fail("bad provider: " + provider);
        }
    }

    @Override
    protected void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    private void stopListening() {
        handler.removeCallbacks(timeout);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (RuntimeException e) {
                Log.w(TAG, "removeUpdates", e);
            }
        }
    }

    private void succeed(Location location) {
        if (answered) {
            return;
        }
        answered = true;
        stopListening();
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : -1);
            json.put("provider", String.valueOf(location.getProvider()));
            json.put("time", location.getTime());
        } catch (JSONException e) {
            Log.e(TAG, "json", e);
        }
        finish();
        send("locationSuccess", json.toString());
    }

    private void fail(String reason) {
        if (answered) {
            return;
        }
        answered = true;
        stopListening();
        Log.w(TAG, reason);
        send("locationFailed", reason);
        finish();
    }

    private static void send(String name, String value) {
        MainActivity activity = AppConst.MAIN_ACTIVITY;
        if (activity == null) {
            Log.w(TAG, "no MainActivity for " + name + " " + value);
            return;
        }
        activity.callEgretExternalInterface(name, value);
    }
}
