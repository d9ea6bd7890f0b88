package com.Lorbetra.LorbetraChat.DataTypes;

import java.util.ArrayList;
import java.util.List;

public class Message
{
    private static List<Message> messages;

    /** Starts the user's message list in memory, keeping the one there when keepExisting asks. */
    public static void initMessages(boolean keepExisting)
    {
        if (messages == null || !keepExisting)
            messages = new ArrayList<Message>();
    }
}
