package com.Lorbetra.baseapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils
{
    /** @return the device's line number, "" when it is unknown or not permitted */
    public static String getDeviceMSISDN(Context context)
    {
        try {
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * @return the number's digits, a leading + dropped, or "" unless it has 10 to 15 digits and
     * nothing but digits, spaces, dashes and brackets after that +
     */
    public static String validatePhoneNumber(String number)
    {
        String digits = removeNonDigits(number, 16);
        if (!number.trim().matches("\\+?[0-9 ()-]*") || digits.length() < 10 || digits.length() > 15)
            return "";
        return digits;
    }

    /** @return true when a network is connected; else false, with a toast when showToast asks */
    public static boolean isNetworkWithToast(Context context, boolean showToast, boolean longToast)
    {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected())
            return true;
        if (showToast)
            Toast.makeText(context, R.string.no_network, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        return false;
    }

    /** @return the digits of text alone, at most max of them */
    public static String removeNonDigits(String text, int max)
    {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length() && digits.length() < max; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9')
                digits.append(c);
        }
        return digits.toString();
    }

    /**
     * A South African ID number: 13 digits, a real date of birth as YYMMDD first and the Luhn
     * check digit last.
     */
    public static boolean checkValidID(String id)
    {
        if (!id.matches("[0-9]{13}"))
            return false;
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd", Locale.US);
        format.setLenient(false);
        try {
            format.parse(id.substring(0, 6));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            int digit = id.charAt(12 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
