package com.lorrirex.fmt.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Network state of the device.
 */
public class NetIO {
    private static final String LOG_TAG = "NetIO";

    /**
     * True when the active network is connected or connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, e.g. in airplane
        // mode.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connection still being set up counts as online here; NetworkAvailable requires a
        // finished one.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean NetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The first address of the device that is not a loopback one, IPv4 or IPv6 (upper case,
     * without the zone); "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // "First" follows the order in which the system lists interfaces and their addresses.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String address = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    // With useIPv4 every IPv6 address is skipped, and the other way round.
                    if (useIPv4) {
                        if (isIPv4) {
                            return address;
                        }
                    } else if (!isIPv4) {
                        // Link-local IPv6 addresses carry a zone after '%', which is cut off:
                        // "fe80::1%wlan0" gives "FE80::1".
                        int zone = address.indexOf('%');
                        return (zone < 0 ? address : address.substring(0, zone)).toUpperCase(Locale.US);
                    }
                }
            }
        } catch (SocketException e) {
            // A listing failure gives the same "" as finding no address.
            Log.e(LOG_TAG, "Cannot list network interfaces: " + e.getMessage());
        }
        return "";
    }
}
