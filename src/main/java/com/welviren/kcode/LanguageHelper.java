/*
 * Saves a chosen language code in default shared preferences and returns a context whose resources
 * use that locale. onAttach reads the saved code, falling back to the given or device default
 * language, and setLanguage saves it again before applying it: from API 24 through a LocaleList on
 * a new configuration context, before that by changing the default Locale and updating the
 * existing Resources in place.
 */
package com.welviren.kcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageHelper {
	public static Context onAttach(Context context) {
		return setLanguage(context, getPersistedData(context, Locale.getDefault().getLanguage()));
	}

	public static Context onAttach(Context context, String defaultLanguage) {
		return setLanguage(context, getPersistedData(context, defaultLanguage));
	}

	public static String getLanguage(Context context) {
		return getPersistedData(context, Locale.getDefault().getLanguage());
	}

	public static Context setLanguage(Context context, String language) {
		persistLanguage(context, language);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return setLanguageApi24(context, language);
		} else {
			return setLanguageLegacy(context, language);
		}
	}

	public static String getPersistedData(Context context, String defaultLanguage) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The same key is written by persistLanguage; changing it in only one place would lose the
		// saved choice.
		return preferences.getString("Language.Helper.Selected.Language", defaultLanguage);
	}

	private static void persistLanguage(Context context, String language) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Language.Helper.Selected.Language", language);
		editor.apply();
	}

	@TargetApi(Build.VERSION_CODES.N)
	private static Context setLanguageApi24(Context context, String language) {
		Locale newLocale = new Locale(language);
		Configuration config = context.getResources().getConfiguration();
		LocaleList llist = new LocaleList(newLocale);
		LocaleList.setDefault(llist);
		config.setLocales(llist);
		context = context.createConfigurationContext(config);
		return context;
	}

	private static Context setLanguageLegacy(Context context, String language) {
		Locale newLocale = new Locale(language);
		Locale.setDefault(newLocale);
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale=newLocale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		// Returns the context it was given, because the legacy path changes its Resources directly
		// instead of creating a new context.
		return context;
	}
}
