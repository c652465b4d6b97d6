/*
 * Two network checks: a TCP connect test to a "host" or "host:port" string with a five-second
 * timeout, and a query of whether the active network is available.
 */
package com.briraren.apm.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtil {

    private static Logger logger = LoggerFactory.getLogger();

    public static boolean canConnect(String address) {
        Socket socket = null;
        int port = 80;
        String host = null;
        // "h" uses port 80, "h:8080" uses 8080, and "h:" also gives port 80 because split drops
        // the trailing empty part; three or more parts, such as an IPv6 literal, are logged and
        // give false.
        String[] addrItems = address.split(":");
        switch (addrItems.length) {
            case 1:
                host = addrItems[0];
                break;
            case 2:
                host = addrItems[0];
                // A non-numeric port makes parseInt throw NumberFormatException, which propagates
                // to the caller.
                port = Integer.parseInt(addrItems[1]);
                break;
            default:
                logger.error("address format error " + address);
                return false;
        }

        socket = new Socket();
        try {
            // Returns true as soon as the connect succeeds; the finally block closes the socket on
            // both paths.
            socket.connect(new InetSocketAddress(host, port), 5 * 1000);
            return true;
        } catch (IOException e) {
            logger.error("connect to collector error ", e.getCause());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("connect to collector error ", e.getCause());
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network gives false.
        if (context != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
