package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network. No Context reaches the callers, so the answer comes from
 * the network interfaces: one that is up and not loopback.
 */
public final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException ignore)
        {
        }
        return false;
    }

    /**
     * The app has no metered-network settings, so any available network allows downloads.
     */
    public static boolean isDownloadAllowed()
    {
        return isAvailable();
    }
}
