/*
 * Builds the registration request as this JSON object, putting each argument under the name the
 * server reads. The IFA or staff part is added only when one is given. In that part, org.json's
 * put with a null value removes the key, so a number that was never set is absent from the body
 * rather than sent as null.
 */
package com.Single.Comms.Request.RequestBody;

import android.content.Context;

import com.Lorbetra.LorbetraChat.DataTypes.IfaOrStaffRegistionDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** The registration request's fields, as the JSON body that the server reads. */
public class RegisterBody extends JSONObject
{
    /**
     * region arrives as text, so it is sent as a string such as "3". dob must not be null.
     */
    public RegisterBody(String username, String password, String mobile, int gender, Date dob,
            String firstname, String surname, String email, int question, String answer,
            Context context, String region, IfaOrStaffRegistionDetails ifaOrStaff)
    {
        try {
            put("username", username);
            put("password", password);
            put("mobile", mobile);
            put("gender", gender);
            // Sent as epoch milliseconds; a null dob throws NullPointerException here, outside the
            // JSONException catch.
            put("dob", dob.getTime());
            put("firstname", firstname);
            put("surname", surname);
            put("email", email);
            put("question", question);
            put("answer", answer);
            put("region", region);
            if (ifaOrStaff != null) {
                // The enum's code, for example 2 for STAFF and 1 for IFA.
                put("type", ifaOrStaff.getCurrentype().getCode());
                put("ifa_number", ifaOrStaff.getIFANumber());
                put("id_number", ifaOrStaff.getIdNumber());
                put("passport_number", ifaOrStaff.getPassportNumber());
            }
        } catch (JSONException e) {
            // every name is given and no value is a number that JSON cannot hold
            throw new IllegalArgumentException(e);
        }
    }
}
