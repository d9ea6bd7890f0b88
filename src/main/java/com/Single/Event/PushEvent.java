/*
 * Carries one server reply: the request's event id, whether it succeeded, and an attached object.
 * Rpc fills that object with a Response holding any error text.
 */
package com.Single.Event;

/** A reply from the server, posted on the EventBus. */
public class PushEvent
{
    private final int id;
    private final boolean success;
    private final Object obj;

    public PushEvent(int id, boolean success, Object obj)
    {
        this.id = id;
        this.success = success;
        this.obj = obj;
    }

    public int getId()
    {
        return id;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public Object getObj()
    {
        return obj;
    }
}
