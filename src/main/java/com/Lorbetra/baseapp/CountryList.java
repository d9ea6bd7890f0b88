package com.Lorbetra.baseapp;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The platform's ISO countries, sorted by their English names. A country's position is the same
 * in every method.
 */
public class CountryList
{
    private static final String[] codes = Locale.getISOCountries();

    static {
        Arrays.sort(codes, new Comparator<String>() {
            public int compare(String first, String second) {
                return name(first).compareTo(name(second));
            }
        });
    }

    private static String name(String code)
    {
        return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
    }

    public static String[] getCountryNames()
    {
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++)
            names[i] = name(codes[i]);
        return names;
    }

    public static String getCountryCode(int position)
    {
        return codes[position];
    }

    /** @return the position of the given ISO code, 0 when it is unknown or empty */
    public static int getCountryIndex(String code)
    {
        return Math.max(0, Arrays.asList(codes).indexOf(code));
    }
}
