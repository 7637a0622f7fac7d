/*
 * Walks the device's network interfaces through java.net and reports whether any non-loopback one
 * is up, without needing an Android Context.
 */
package com.dalvitix.dev28.hymnplayer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device has a network, with no Context. */
public class ConnectivityUtil
{
    /** True when a network interface other than loopback is up. */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // getNetworkInterfaces may return null when the device has no interfaces, which ends
            // the loop with false. An interface being up says nothing about whether a server can
            // be reached.
            while(interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();

                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch(SocketException e)
        {
            // A SocketException from the listing or from isUp is printed and treated as no
            // network.
            e.printStackTrace();
        }

        return false;
    }
}
