package com.Lorbetra.LorbetraChat.EventFramework;

import org.json.JSONObject;

/** A request for the server: its id and its body. */
public class Event
{
    public final int id;
    public final JSONObject body;

    public Event(int id, JSONObject body)
    {
        this.id = id;
        this.body = body;
    }
}
