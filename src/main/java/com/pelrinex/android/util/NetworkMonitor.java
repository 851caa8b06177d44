/*
 * Answers whether a network is connected and fans out Android connectivity-change broadcasts to
 * registered listeners, all through static state. startMonitoringConnectivityChanges registers one
 * receiver for CONNECTIVITY_ACTION whose onReceive calls notifyConnectivityListeners, which calls
 * each listener in the list in turn. stopMonitoringConnectivityChanges unregisters it. Listeners
 * hear of changes only while monitoring is on.
 */
package com.pelrinex.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrinex.android.BreezyApplication;

import java.util.ArrayList;

public class NetworkMonitor
{
    public static boolean getIsNetworkAvailable()
    {
        Context context = BreezyApplication.getInstance();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, since getActiveNetworkInfo then returns null, or
        // when the active one is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Guards against registering the receiver twice or unregistering it while it is not
     * registered.
     */
    private static boolean isMonitoringConnectivityChanges;
    private static BroadcastReceiver broadcastReceiver;

    public static void startMonitoringConnectivityChanges()
    {
        if (!isMonitoringConnectivityChanges)
        {
            Context context = BreezyApplication.getInstance();

            // The receiver is created once and reused across later start and stop cycles.
            if (broadcastReceiver == null)
            {
                broadcastReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        notifyConnectivityListeners();
                    }
                };
            }

            // Registered on the application context, so it stays active across activities until
            // stopMonitoringConnectivityChanges is called.
            context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isMonitoringConnectivityChanges = true;
        }
    }

    public static void stopMonitoringConnectivityChanges()
    {
        if (isMonitoringConnectivityChanges)
        {
            Context context = BreezyApplication.getInstance();
            context.unregisterReceiver(broadcastReceiver);
            isMonitoringConnectivityChanges = false;
        }
    }

    private static ArrayList<ConnectivityListener> connectivityListeners = new ArrayList<ConnectivityListener>();

    public static void registerConnectivityListener(ConnectivityListener listener)
    {
        // Duplicates are kept, so a listener added twice is notified twice, and remove drops only
        // one occurrence.
        connectivityListeners.add(listener);
    }

    public static void unregisterConnectivityListener(ConnectivityListener listener)
    {
        connectivityListeners.remove(listener);
    }

    private static void notifyConnectivityListeners()
    {
        for (ConnectivityListener listener : connectivityListeners)
        {
            try
            {
                listener.onConnectivityChanged();
            }
            catch (Throwable th)
            {
                // a failing listener must not stop the others from being notified
            }
        }
    }

    public static interface ConnectivityListener
    {
        public void onConnectivityChanged();
    }
}
