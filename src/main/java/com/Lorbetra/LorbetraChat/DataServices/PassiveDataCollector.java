/*
 * Reads the device model and, when it can, the passive provider's last known location, and queues
 * them as one event for the server. updateLocation fills the location field and sendDataToServer
 * reads it. Sending without an earlier update sends the model alone, and each update replaces the
 * fix held before.
 */
package com.Lorbetra.LorbetraChat.DataServices;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.Lorbetra.LorbetraChat.EventFramework.Event;
import com.Lorbetra.LorbetraChat.EventFramework.EventQueue;

import org.json.JSONException;
import org.json.JSONObject;

/** Collects the device's model and last known location and queues them for the server. */
public class PassiveDataCollector
{
    /**
     * The id the server receives with this body.
     */
    private static final int PASSIVE_DATA_EVENT = 70;
    private final Context context;
    private Location location;

    public PassiveDataCollector(Context context)
    {
        this.context = context;
    }

    public void updateLocation()
    {
        try {
            // The result is null when the provider holds no fix; a missing permission throws
            // SecurityException and also leaves null.
            location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            location = null;
        }
    }

    public void sendDataToServer()
    {
        JSONObject body = new JSONObject();
        try {
            body.put("model", Build.MODEL);
            // With no fix, latitude and longitude are left out of the body instead of being sent
            // empty.
            if (location != null) {
                body.put("latitude", location.getLatitude());
                body.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            // a location's coordinates are always finite numbers
        }
        EventQueue.send(new Event(PASSIVE_DATA_EVENT, body));
    }
}
