package com.Lorbetra.LorbetraChat.DataTypes;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Lorbetra.baseapp.ChatApplication;

/**
 * The session: the country and the current user, and the target's settings, read from the
 * default SharedPreferences.
 */
public class SessionHandler
{
    private static SessionHandler instance;
    private String country = "";
    private User currentUser;

    public static synchronized SessionHandler getInstance()
    {
        if (instance == null)
            instance = new SessionHandler();
        return instance;
    }

    private SharedPreferences settings()
    {
        return PreferenceManager.getDefaultSharedPreferences(ChatApplication.AppContext());
    }

    public boolean isGetCountry()
    {
        return settings().getBoolean("get_country", false);
    }

    public boolean hasIFARegistration()
    {
        return settings().getBoolean("ifa_registration", true);
    }

    public boolean targetRequiresEmailRegistration()
    {
        return settings().getBoolean("email_registration", true);
    }

    public int getRequiredPinLength()
    {
        return settings().getInt("pin_length", 5);
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public User getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(User user)
    {
        currentUser = user;
    }

    /** Nothing in this part of the app listens to the session, so there is nothing to reset. */
    public void resetListeners()
    {
    }
}
