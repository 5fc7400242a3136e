/*
 * Tests DeviceInfos against networks set through the shadow ConnectivityManager. getConnectionType
 * must give 0 for no network or one not yet connected, 1 for EDGE or Ethernet, 2 for UMTS and 3
 * for Wi-Fi, and each call is followed by UpdateReachabilityStatus messages to Unity. The three
 * hosts are reached only on UMTS and Wi-Fi, so a local HTTP server answers for them there. Locale
 * and user agent are compared with the JVM default and with a WebView.
 */
package com.dorrinex.services.deviceinfos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.dorrinex.Device;
import com.dorrinex.library.DorrinexActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfosTest {
    private static final String REACHABILITY = "DorrinexLibrary_DeviceInfos.UpdateReachabilityStatus()";

    private DorrinexActivity activity;
    private ShadowConnectivityManager connectivity;
    private final DeviceInfos deviceInfos = new DeviceInfos();

    @Before
    public void launchTheGame() {
        activity = Robolectric.buildActivity(DorrinexActivity.class).setup().get();
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * The detailed state is always CONNECTED and the network is always available, so only the
     * state argument differs; a CONNECTING state is what makes the Wi-Fi case count as offline.
     */
    private void network(int type, int subtype, NetworkInfo.State state) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, state));
    }

    @Test
    public void connectionTypeFollowsTheActiveNetworkAndReportsNoReachabilityOffline() {
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, deviceInfos.getConnectionType());
        network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTING);
        assertEquals(0, deviceInfos.getConnectionType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.State.CONNECTED);
        assertEquals(1, deviceInfos.getConnectionType());
        network(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED);
        assertEquals(1, deviceInfos.getConnectionType());
        // Each of the four calls sends exactly one reachability message and leaves all three hosts
        // unreachable.
        assertEquals(Collections.nCopies(4, REACHABILITY), Device.logs("Unity"));
        assertFalse(deviceInfos.isGoogleReachable() || deviceInfos.isFacebookReachable() || deviceInfos.isDorrinexReachable());
    }

    @Test
    public void reachabilityIsCheckedOn3GAndWifiAndReportedToUnity() throws Exception {
        // The hosts setting sends the three hosts here; a status below 400 counts as reachable
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            // Answers by Host header: Google gets 200, Facebook 400 and any other host 399, so the
            // 400 boundary makes Facebook alone unreachable.
            exchange.sendResponseHeaders(host.startsWith("www.google.com") ? 200 : host.startsWith("www.facebook.com") ? 400 : 399, -1);
            exchange.close();
        });
        server.start();
        try {
            network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, NetworkInfo.State.CONNECTED);
            assertEquals(2, deviceInfos.getConnectionType());
            // On UMTS one call brings three messages, and Wi-Fi brings three more, six in all.
            assertEquals(Collections.nCopies(3, REACHABILITY), Device.awaitUnity(3));
            network(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
            assertEquals(3, deviceInfos.getConnectionType());
            assertEquals(Collections.nCopies(6, REACHABILITY), Device.awaitUnity(6));
        } finally {
            server.stop(0);
        }
        // These are read after the server has stopped, so they hold the results of the earlier
        // checks.
        assertTrue(deviceInfos.isGoogleReachable());
        assertFalse(deviceInfos.isFacebookReachable());
        assertTrue(deviceInfos.isDorrinexReachable());
    }

    @Test
    public void localeAndUserAgentAreTheDevice() {
        // The default locale is global to the JVM, so it is restored in finally for the tests that
        // follow.
        Locale original = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            // Locale.FRANCE must come back as language and country joined by an underscore.
            assertEquals("fr_FR", deviceInfos.getLocale());
        } finally {
            Locale.setDefault(original);
        }
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), deviceInfos.getUserAgent());
    }
}
