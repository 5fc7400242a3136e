/*
 * Answers Unity's questions about the device: locale, user-agent string, network type, whether
 * three web hosts answer over HTTP, and a one-time install referrer. getConnectionType reads the
 * active network at once and then starts one background HTTP check per host. Each check writes its
 * result into a shared flag and sends UpdateReachabilityStatus, and Unity then reads the flags
 * through the is...Reachable getters. The user agent is cached in a static field, and when it has
 * to be fetched on the UI thread it arrives later through an UpdateUserAgent message.
 */
package com.dorrinex.services.deviceinfos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfos {

    /**
     * Cached user agent. The empty string means it has not been fetched yet. The field is static,
     * so one fetch serves all instances.
     */
    private static String mUserAgent = "";

    /**
     * The declaration order is part of the contract: getConnectionType returns the ordinal, so 0
     * means not connected, 1 other, 2 3G and 3 WiFi. testReachability also compares ordinals.
     */
    public enum NetworkType {
        TYPE_NOT_CONNECTED, TYPE_OTHER, TYPE_3G,  TYPE_WIFI
    }

    /**
     * Written by the tester threads and by testReachability, and read by the getters. Until the
     * first test finishes they stay false.
     */
    private boolean _googleIsReachable;
    private boolean _dorrinexIsReachable;
    private boolean _facebookIsReachable;
    private NetworkType _currentNetworkType;

    public DeviceInfos() {
        _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
        _googleIsReachable = false;
        _dorrinexIsReachable = false;
        _facebookIsReachable = false;
    }

    /**
     * Called once from each tester thread, so one getConnectionType call on a 3G or WiFi network
     * sends up to three UpdateReachabilityStatus messages, one per host, in whatever order the
     * requests finish. A URL that matches none of the three hosts still sends the message.
     */
    private synchronized void onReachabilityTestComplete(String url, boolean value) {
        if (url.equals("www.google.com"))
            _googleIsReachable = value;
        if (url.equals("www.facebook.com"))
            _facebookIsReachable = value;
        if (url.equals("www.gamestudio.example"))
            _dorrinexIsReachable = value;

        UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateReachabilityStatus", "");
    }

    /**
     * Maps Android's active network onto NetworkType and stores it in _currentNetworkType for
     * testReachability and getConnectionType.
     */
    private void testNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkStatus = connectivityManager.getActiveNetworkInfo();

        // No active network at all, for example in airplane mode.
        if (networkStatus == null) {
            _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
            return;
        }

        // A network that exists but is still connecting or is suspended counts as not connected.
        if (networkStatus.getState() != NetworkInfo.State.CONNECTED) {
            _currentNetworkType = NetworkType.TYPE_NOT_CONNECTED;
            return;
        }

        if (networkStatus.getType() == ConnectivityManager.TYPE_WIFI) {
            _currentNetworkType = NetworkType.TYPE_WIFI;
        } else if (networkStatus.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes above EDGE are reported as 3G and the rest as OTHER.
            if (networkStatus.getSubtype() > TelephonyManager.NETWORK_TYPE_EDGE)  {
                // For example, UMTS (3) is above EDGE (2) and gives TYPE_3G, while GPRS (1) or an
                // unknown subtype (0) gives TYPE_OTHER.
                _currentNetworkType = NetworkType.TYPE_3G;
            } else {
                _currentNetworkType = NetworkType.TYPE_OTHER;
            }
        } else {
            _currentNetworkType = NetworkType.TYPE_OTHER;
        }

    }

    /**
     * Needs testNetworkType to have run first, since it reads _currentNetworkType.
     */
    private void testReachability() {

        // Ordinals 0 and 1 (not connected, other) skip the HTTP checks. All flags are cleared and
        // Unity is told once, synchronously.
        if (_currentNetworkType.ordinal() < NetworkType.TYPE_3G.ordinal()) {
            _googleIsReachable = false;
            _facebookIsReachable = false;
            _dorrinexIsReachable = false;

            UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateReachabilityStatus", "");
            return;
        }

        // Three independent threads, one per host, so one slow host does not delay the others.
        // This method returns before any of them finishes.
        Thread tg = new Thread(new ReachabilityTester("www.google.com"));
        tg.start();
        Thread tf = new Thread(new ReachabilityTester("www.facebook.com"));
        tf.start();
        Thread ta = new Thread(new ReachabilityTester("www.gamestudio.example"));
        ta.start();
    }

    /**
     * Sends the install referrer stored in the "sourcetracking" preferences
     * to the Unity layer, only once.
     *
     * @return always 0
     */
    public int checkInstallReferrer() {
        // Name of the Unity object that receives OnTrackingRetrieved. It stays empty only if the
        // activity lookup throws.
        String className = "";
        try {
            Bundle bundle = UnityPlayer.currentActivity.getPackageManager().getActivityInfo(UnityPlayer.currentActivity.getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA).metaData;
            // Missing meta-data or an empty projectMainClassName value both fall back to the
            // object named "Main".
            if (bundle == null || TextUtils.isEmpty(bundle.getString("projectMainClassName")))
                className = "Main";
            else
                className = bundle.getString("projectMainClassName");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences("sourcetracking", Context.MODE_PRIVATE);
        // Reports only while the "tracked" flag is unset. A stored referrer equal to the default
        // "none" counts as no referrer.
        if (preferences.getBoolean("tracked", false) == false) {
            String referrer = preferences.getString("referrer", "none");
            if (!referrer.equals("none")) {
                SharedPreferences.Editor editor = preferences.edit();
                // The flag is committed synchronously before the message is sent, so even if
                // sending or building the JSON fails, the referrer is never reported twice.
                editor.putBoolean("tracked", true);
                editor.commit();

                try {
                    JSONObject json = new JSONObject();
                    // Same shape as a URL-style tracking payload: scheme and host are left empty
                    // and the raw referrer goes into query.
                    json.put("scheme", "");
                    json.put("host", "");
                    json.put("query", referrer);
                    UnityPlayer.UnitySendMessage(className, "OnTrackingRetrieved", json.toString());
                } catch (JSONException e) {
                    Log.e("GameStudio", e.toString());
                }
            }
        }

        return 0;
    }

    /**
     * Updates the network type synchronously and starts the reachability checks. The returned
     * ordinal is current, but the reachability getters may still hold earlier results until the
     * UpdateReachabilityStatus messages arrive.
     */
    public int getConnectionType() {
        testNetworkType();
        testReachability();
        return _currentNetworkType.ordinal();
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Returns the cached value when one exists. Otherwise it first tries a WebSettings built by
     * reflection, which needs no UI thread. If that throws for any reason, it falls back to a real
     * WebView, which must be created on the thread named "main".
     */
    public String getUserAgent() {
        if (!mUserAgent.equals("")) {
            return mUserAgent;
        }
        try {
            // Uses the private (Context, WebView) constructor, passing a null WebView, to read the
            // default user agent without creating a view.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(UnityPlayer.currentActivity, null);
                mUserAgent = settings.getUserAgentString();
            } finally {
                // Resets accessibility even when newInstance throws; the exception then continues
                // to the outer catch and the WebView fallback.
                constructor.setAccessible(false);
            }
            return mUserAgent;
        } catch (Exception e) {
            // We have to get it on the UI thread
            if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
                // Already in the UI thread
                WebView wv = new WebView(UnityPlayer.currentActivity);
                // Caching here means later calls return at the first check, without creating
                // another WebView.
                mUserAgent = wv.getSettings().getUserAgentString();
                return mUserAgent;
            } else {
                // Not in the UI Thread, run in the UI thread
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        WebView wv = new WebView(UnityPlayer.currentActivity);
                        mUserAgent = wv.getSettings().getUserAgentString();

                        UnityPlayer.UnitySendMessage("DorrinexLibrary_DeviceInfos", "UpdateUserAgent", "");
                    }
                });

                // Return the current value; mUserAgent is set later and Unity is notified.
                return mUserAgent;
            }
        }
    }

    /**
     * The three getters return the latest stored flag, which is false until a check for that host
     * has finished successfully.
     */
    public boolean isDorrinexReachable() {
        return _dorrinexIsReachable;
    }

    public boolean isFacebookReachable() {
        return _facebookIsReachable;
    }

    public boolean isGoogleReachable() {
        return _googleIsReachable;
    }

    class ReachabilityTester implements Runnable {
        private String _currentURL;

        public ReachabilityTester(String url) {
            _currentURL = url;
        }

        /**
         * Sends a plain HTTP GET to the host's root. Any failure to connect or read leaves
         * isReachable false.
         */
        public void run() {
            boolean isReachable = false;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(new HttpGet("http://" + _currentURL));
                StatusLine statusLine = response.getStatusLine();
                // Any status below 400 counts as reachable, so redirects (3xx) count as well as
                // 2xx.
                isReachable = (statusLine.getStatusCode() < 400);
                httpclient.getConnectionManager().shutdown();
            } catch (ClientProtocolException e) {
                Log.d("GameStudio", e.toString());
            } catch (IOException e) {
                Log.d("GameStudio", e.toString());
            }
            // Runs on both success and failure, so each started check always reports back once.
            onReachabilityTestComplete(_currentURL, isReachable);
        }

    }
}
