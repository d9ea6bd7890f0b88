package com.Lorbetra.baseapp;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.Single.Connection.Rpc;

public class ChatApplication extends Application
{
    private static ChatApplication instance;
    private static BroadcastReceiver connectivityReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    public static Context AppContext()
    {
        return instance.getApplicationContext();
    }

    /** Nothing in this part of the app reads which activity is in the foreground. */
    public static void activityResumed(Activity activity, boolean showNotifications, boolean connect)
    {
    }

    public static void activityPaused()
    {
    }

    /**
     * Registers, once, a receiver that starts the RPC service again when the network comes back.
     */
    public static void registBroadcastReceiver()
    {
        if (connectivityReceiver != null)
            return;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utils.isNetworkWithToast(context, false, false))
                    Rpc.startRPCService(context);
            }
        };
        AppContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
