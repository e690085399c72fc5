/*
 * Chooses and applies the app's UI language. A stored code from PreferencesHelper wins. When it
 * reads "unknown", the resource locale's language is used if Constants.LANGUAGES lists it, and
 * English otherwise. Every path ends in applyLocale or the same steps in setNewLanguage: set the
 * JVM default locale and update the context's resources.
 */
package com.welviren.kcode;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.welviren.kcode.storage.PreferencesHelper;

import java.util.Locale;

public class PreferencesLanguage
{

    /**
     * Applies the stored language; if none is stored, the system language when supported, else English.
     * @param context
     * @return always true
     */
    public static boolean forceDefaultLanguage(Context context)
    {
        String currentLanguage = PreferencesHelper.getLanguage(context);

        if(currentLanguage.equals("unknown"))
        {
            currentLanguage =  getSystemLanguage(context);
            boolean supported = false;
            for(String lang : Constants.LANGUAGES)
            {
                if(currentLanguage.equals(lang))
                {
                    supported = true;
                    break;
                }
            }
            if(supported)
            {
                PreferencesHelper.setLanguage(context, currentLanguage);
                applyLocale(context, currentLanguage);
            } else {
                // An unsupported system language stores "en", so later calls skip detection, and
                // raises Globals.languageChanged.
                PreferencesHelper.setLanguage(context, "en");
                applyLocale(context, "en");
                Globals.languageChanged = true;
            }
        }
        else
        {
            applyLocale(context, currentLanguage);
        }

        return true;
    }

    /**
     * Stores and applies the language at the given index of Constants.LANGUAGES
     * @param newLang
     */
    public static void setNewLanguage(int newLang, Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context);
        // The caller must pass a valid index into Constants.LANGUAGES; the new locale keeps the
        // current configuration's country and swaps only the language.
        Globals.languageChanged = true;
        Resources res = context.getResources();
        PreferencesHelper.setLanguage(context, Constants.LANGUAGES[newLang]);
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(Constants.LANGUAGES[newLang], conf.locale.getCountry());
        Locale.setDefault(conf.locale);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Sets a default locale
     * @param context
     * @return always true
     */
    public static boolean setDefaultLanguage(Context context)
    {
        String currentLanguage = PreferencesHelper.getLanguage(context);

        if(currentLanguage.equals("unknown"))
        {
            currentLanguage = getSystemLanguage(context);
            boolean supported = false;
            for(String lang : Constants.LANGUAGES)
            {
                if(currentLanguage.equals(lang))
                {
                    supported = true;
                    break;
                }
            }
            if(supported)
            {
                PreferencesHelper.setLanguage(context, currentLanguage);
                applyLocale(context, currentLanguage);
            }
            else
            {
                // Unlike forceDefaultLanguage, English is applied without being stored and
                // languageChanged stays unset, so the next call detects the system language again.
                applyLocale(context, "en");
            }
        }
        else
        {
            applyLocale(context, currentLanguage);
        }
        return true;
    }
    private static void applyLocale(Context context, String language) {
        // The country comes from the current configuration, but the resources are updated with a
        // fresh Configuration that carries only the new locale.
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        Locale locale = new Locale(language, conf.locale.getCountry());
        conf.locale = locale;
        Locale.setDefault(locale);

        Configuration newConf = new Configuration();
        newConf.locale = locale;
        res.updateConfiguration(newConf, dm);
    }
    private static String getSystemLanguage(Context context) {

        // Reads the resources' current configuration, so after applyLocale it returns the applied
        // language rather than the device's.
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        return conf.locale.getLanguage().toLowerCase();
    }
}
