package com.Single.Connection;

import android.content.Context;
import android.preference.PreferenceManager;

import com.Lorbetra.LorbetraChat.EventFramework.Event;
import com.Lorbetra.LorbetraChat.EventFramework.EventQueue;
import com.Single.Comms.Response.Response;
import com.Single.Event.PushEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The connection to the chat server named by the setting "server_address" (host:port). It sends
 * the queued events in order, one JSON line each, and posts each reply line on the EventBus as a
 * PushEvent.
 */
public class Rpc
{
    private static Thread service;
    private static Socket socket;
    private static BufferedReader in;

    /** Starts the service unless it is running; it connects when the first event is queued. */
    public static synchronized void startRPCService(Context context)
    {
        if (service != null)
            return;
        final String address = PreferenceManager.getDefaultSharedPreferences(context).getString("server_address", "localhost:5050");
        service = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true)
                        EventBus.getDefault().post(request(address, EventQueue.take()));
                } catch (InterruptedException e) {
                    // disconnected
                }
            }
        });
        service.start();
    }

    private static PushEvent request(String address, Event event)
    {
        try {
            if (socket == null) {
                String[] hostAndPort = address.split(":");
                socket = new Socket(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            }
            String request = new JSONObject().put("id", event.id).put("body", event.body) + "\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null)
                throw new IOException("the server closed the connection");
            JSONObject reply = new JSONObject(line);
            return new PushEvent(reply.getInt("id"), reply.getBoolean("success"), new Response(reply.optString("error", null)));
        } catch (Exception e) {
            return new PushEvent(event.id, false, new Response("Cannot reach the server at " + address + ": " + e.getMessage()));
        }
    }

    /** Stops the service and closes the connection. */
    public static synchronized void disconnect()
    {
        if (service != null)
            service.interrupt();
        service = null;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // closed already
        }
        socket = null;
    }
}
