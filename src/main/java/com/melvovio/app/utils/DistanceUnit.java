/*
 * Wraps a unit-system name, imperial or metric, picked from a locale's country and turned into
 * localized long or short unit labels.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.Locale;

public class DistanceUnit
{
    private String system;
    public static String IMPERIAL = "imperial";
    public static String METRIC = "metric";
    public DistanceUnit(String string)
    {
        system = string;
    }
    
    @Override
    public String toString()
    {
        return system;
    }
    
    /**
     * A null locale or null ISO3 country keeps the imperial default. USA, MMR and GBR map to
     * imperial and every other country to metric, so a DEU locale gives metric.
     */
    public static DistanceUnit forLocale(Locale locale)
    {
        String system = IMPERIAL;
        if(locale != null)
        {
            String countryCode = locale.getISO3Country();
            if(countryCode != null)
            {
                if(countryCode.equalsIgnoreCase("usa") || countryCode.equalsIgnoreCase("mmr") ||countryCode.equalsIgnoreCase("gbr"))
                {
                    system = IMPERIAL;
                }
                else
                {
                    system = METRIC;
                }
            }
        }
        
        return new DistanceUnit(system);
    }

    public String getLongName(Context c)
    {
        if(c == null) return "";

        // Any system string other than imperial, including an unknown one passed to the
        // constructor, falls through to the kilometre labels.
        if(system.equals(IMPERIAL) == true)
            return Localization.getLocalizedValue(c, "settings_metric_miles");
        else
            return Localization.getLocalizedValue(c, "settings_metric_kilometers");
    }

    public String getShortName(Context c) {
        if(c == null) return "";

        if(system.equals(IMPERIAL) == true)
            return Localization.getLocalizedValue(c, "settings_metric_miles_short");
        else
            return Localization.getLocalizedValue(c, "settings_metric_kilometers_short");
    }
    
    /**
     * Builds a fresh list on each call, imperial first and then metric.
     */
    public static ArrayList<DistanceUnit> getAll()
    {
        ArrayList<DistanceUnit> distanceUnits = new ArrayList<DistanceUnit>();
        distanceUnits.add(new DistanceUnit(IMPERIAL));
        distanceUnits.add(new DistanceUnit(METRIC));
        return distanceUnits;
    }

}
