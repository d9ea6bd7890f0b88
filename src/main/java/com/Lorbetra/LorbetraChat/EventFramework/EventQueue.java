package com.Lorbetra.LorbetraChat.EventFramework;

import java.util.concurrent.LinkedBlockingQueue;

/** The events waiting for the RPC connection, which takes and sends them in order. */
public class EventQueue
{
    private static final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();

    public static void send(Event event)
    {
        queue.add(event);
    }

    public static Event take() throws InterruptedException
    {
        return queue.take();
    }
}
