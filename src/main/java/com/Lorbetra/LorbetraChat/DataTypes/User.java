package com.Lorbetra.LorbetraChat.DataTypes;

import java.util.Date;

public class User
{
    public String username;
    public String password;
    public Date dob;
    public String firstname;
    public String surname;
    public int gender;
    public String mobile;
    public String country;
    public int networkId;
    public int region;

    /** @return true when every field that can be left unset is set */
    public boolean allAsigned()
    {
        return username != null && password != null && dob != null && firstname != null
                && surname != null && mobile != null && country != null;
    }
}
