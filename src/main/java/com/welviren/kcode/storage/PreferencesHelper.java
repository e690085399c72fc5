/*
 * Keeps app settings in the default SharedPreferences and, for most keys, also caches each value
 * in a static field. A getter reads the stored value once and afterwards returns the cached one; a
 * setter commits the new value and then updates the cache, so values written any other way are not
 * seen until the process restarts. Language is special: setLanguage stores it under two keys and
 * also applies it as the locale, returning a Context that callers should use from then on. The QR
 * card is not kept in preferences but in a private file through LocalPersistence.
 */
package com.welviren.kcode.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.welviren.kcode.classes.LxCard;

import java.util.Locale;

public class PreferencesHelper {

	/**
	 * Filled on the first getPreferences call and reused afterwards, whatever Context later calls
	 * pass.
	 */
	private static SharedPreferences preferences;

	/**
	 * Falls back to the device language when no choice is stored, then stores it and applies it
	 * again through setLanguage.
	 */
	public static Context onAttach(Context context) {
		String lang = getPersistedData(context, Locale.getDefault().getLanguage());
		return setLanguage(context, lang);
	}

	public static Context onAttach(Context context, String defaultLanguage) {
		String lang = getPersistedData(context, defaultLanguage);
		return setLanguage(context, lang);
	}

	/**
	 * Reads the default preferences directly rather than through the cached instance; the key is
	 * the one saveLanguagePreference writes.
	 */
	public static String getPersistedData(Context context, String defaultLanguage) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("Language.Helper.Selected.Language", defaultLanguage);
	}

	/**
	 * Uses apply, so this key is written to disk in the background, unlike the "LANGUAGE" key,
	 * which setLanguage commits at once.
	 */
	private static void saveLanguagePreference(Context context, String language) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Language.Helper.Selected.Language", language);
		editor.apply();
	}

	/**
	 * A null language means English here, so restartPreferences, which passes null, ends with an
	 * English locale.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static Context applyLocaleApi24(Context context, String language) {

		if (language == null) {
			language = "en";
		}

		Locale newLocale = new Locale(language);
		Configuration configuration = context.getResources().getConfiguration();
		LocaleList localeList = new LocaleList(newLocale);

		// Changes the process-wide default as well, so Locale.getDefault() reflects the new
		// language after this call.
		LocaleList.setDefault(localeList);
		configuration.setLocales(localeList);

		// The locale lives only in the returned Context; the Context passed in keeps its old
		// resources.
		return context.createConfigurationContext(configuration);

	}

	/**
	 * Older platforms have no per-context locale, so the shared Resources are changed in place and
	 * the same Context is returned.
	 */
	private static Context applyLocaleLegacy(Context context, String language) {

		if (language == null) {
			language = "en";
		}

		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();

		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		return context;

	}


	/**
	 * Any Context works, because the default preferences file is the same for the whole app.
	 */
	public static SharedPreferences getPreferences(Context context) {
		if (preferences == null){
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return preferences;
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	/**
	 * Null means not yet read; after the first read it mirrors the "LOGGED" key.
	 */
	private static Boolean logged;
	public static boolean isLogged(Context context) {
		if (logged == null){
			logged = getPreferences(context).getBoolean("LOGGED", false);
		}
		return logged;
	}
	public static void setLogged(Context context, boolean logged) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("LOGGED",logged);
		editor.commit();
		PreferencesHelper.logged = logged;
	}

	static String language;
	/**
	 * Reads the helper key used by onAttach, falling back to the device language, and does not
	 * touch the cached field.
	 */
	public static String getLanguageNew(Context context) {
		return getPersistedData(context, Locale.getDefault().getLanguage());
	}
	/**
	 * Reads "LANGUAGE" once, then keeps only de or es. For example, a stored "fr" returns "en",
	 * and after restartPreferences the key is removed, so the default "unknown" also yields "en".
	 * The narrowed value is written back into the cache but not into preferences.
	 */
	public static String getLanguage(Context context) {
		if (language == null){
			language = getPreferences(context).getString("LANGUAGE", "unknown");
		}

		if (!language.equals("de") && !language.equals("de")&& !language.equals("es")){
			language = "en";
		}

		return language;
	}

	/**
	 * Commits "LANGUAGE", updates the cache and saves the helper key before applying the locale,
	 * so getLanguage and onAttach both see the new value. Passing null removes "LANGUAGE", because
	 * SharedPreferences treats a null string as a removal.
	 */
	public static Context setLanguage(Context context, String language) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("LANGUAGE", language);
		editor.commit();
		PreferencesHelper.language = language;
		saveLanguagePreference(context, language);

		Context out;
		// API 24 (Nougat) added per-context LocaleList support; earlier versions take the legacy
		// path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			out = applyLocaleApi24(context, language);
		}else{
			out = applyLocaleLegacy(context, language);
		}

		return out;
	}

	/**
	 * Stores the language like setLanguage but neither writes the helper key nor applies a locale.
	 */
	public static void setLanguageOld(Context context, String language) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("LANGUAGE", language);
		editor.commit();
		PreferencesHelper.language = language;
	}

	/**
	 * Defaults to 0 when nothing has been stored.
	 */
	private static Integer qrIndex;
	public static int getQrIndex(Context context) {
		if (qrIndex == null){
			qrIndex = getPreferences(context).getInt("QRINDEX", 0);
		}
		return qrIndex;
	}
	public static void setQrIndex(Context context, int qrIndex) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("QRINDEX",qrIndex);
		editor.commit();
		PreferencesHelper.qrIndex = qrIndex;
	}

	/**
	 * The card goes to a private file named "qr" through Java serialization, so LxCard must be
	 * Serializable.
	 */
	public static void setQr(Context context, LxCard data){
		LocalPersistence.witeObjectToFile(context, data, "qr");
	}

	/**
	 * Always reads the file; the second argument does not affect the result, and a missing or
	 * failed read returns null.
	 */
	public static LxCard getQr(Context context, LxCard qr){
		return (LxCard) LocalPersistence.readObjectFromFile(context, "qr");

	}

	/**
	 * Possible values for the "ORDERNAME" preference; 0, the stored default, matches
	 * PREFERENCE_ORDERNAME_FIRSTNAME.
	 */
	public static final int PREFERENCE_ORDERNAME_FIRSTNAME = 0;
	public static final int PREFERENCE_ORDERNAME_SECONDNAME = 1;
	
	
	private static Integer orderName;
	public static Integer getOrderName(Context context) {
		if (orderName == null){
			orderName = getPreferences(context).getInt("ORDERNAME", 0);
		}
		return orderName;
	}
	
	/**
	 * The value is committed on one editor; the editor created on the next line is a separate one
	 * and is never committed.
	 */
	public static void setOrderName(Context context, Integer orderName) {
		getEditor(context).putInt("ORDERNAME", orderName).commit();
		getEditor(context).clear();
		PreferencesHelper.orderName = orderName;
	}
	
	/**
	 * Defaults to true, unlike the other boolean flags here, and restartPreferences sets it back
	 * to true.
	 */
	private static Boolean syncked;
	public static Boolean getSyncked(Context context) {
		if (syncked == null){
			syncked = getPreferences(context).getBoolean("SYNC", true);
		}
		return syncked;
	}
	public static void setSyncked(Context context, Boolean syncked) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("SYNC", syncked);
		editor.commit();
		PreferencesHelper.syncked = syncked;
	}
	
	private static String accountType;
	/**
	 * Defaults to null, meaning no account has been chosen yet.
	 */
	public static String getAccountType(Context context) {
		if (accountType == null){
			accountType = getPreferences(context).getString("ACCOUNTTYPE", null);
		}
		return accountType;
	}
	public static void setAccountType(Context context, String accountType) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("ACCOUNTTYPE", accountType);
		editor.commit();
		PreferencesHelper.accountType = accountType;
	}
	
	private static String accountName;
	public static String getAccountName(Context context) {
		if (accountName == null){
			accountName = getPreferences(context).getString("ACCOUNTNAME", null);
		}
		return accountName;
	}
	public static void setAccountName(Context context, String accountName) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("ACCOUNTNAME", accountName);
		editor.commit();
		PreferencesHelper.accountName = accountName;
	}
	
	private static Boolean preferedAccountIsLocal;
	public static Boolean getPreferedAccountIsLocal(Context context) {
		if (preferedAccountIsLocal == null){
			preferedAccountIsLocal = getPreferences(context).getBoolean("ACCOUNTISLOCAL", false);
		}
		return preferedAccountIsLocal;
	}
	/**
	 * Passing null throws when Java unboxes it for putBoolean; the same holds for every setter
	 * here that takes Boolean or Integer.
	 */
	public static void setPreferedAccountIsLocal(Context context, Boolean preferedAccountIsLocal) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("ACCOUNTISLOCAL", preferedAccountIsLocal);
		editor.commit();
		PreferencesHelper.preferedAccountIsLocal = preferedAccountIsLocal;
	}
	
	
	
	
	
	/**
	 * Writes each setting back to its default through its own setter, so cache and storage stay in
	 * step. setLanguage(null) also switches the locale to English, and the returned Context is
	 * dropped here. BatchOperationDataSource.setSended is a separate call made last.
	 */
	public static void restartPreferences(Context context){
		setSyncked(context, true);
		setAccountName(context, null);
		setAccountType(context, null);
		setLanguage(context, null);
		setPreferedAccountIsLocal(context, false);
		setLogged(context, false);
		// Serializes a null into the "qr" file, so getQr returns null afterwards instead of the
		// old card.
		setQr(context, null);
		setContactosIniciales(context, 0);
		setContactosConfirmados(context, 0);
		setUpdateContactPending(context, false);
		setSyncIncial(context, false);
		setAccountsAnterior(context, null);
		BatchOperationDataSource.setSended(context, false);
	}

	private static Boolean pendingBuy;
	public static Boolean getPendingBuy(Context context) {
		if (pendingBuy == null){
			pendingBuy = getPreferences(context).getBoolean("PENDINGBUY", false);
		}
		return pendingBuy;
	}
	public static void setPendingBuy(Context context, Boolean pendingBuy) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("PENDINGBUY", pendingBuy);
		editor.commit();
		PreferencesHelper.pendingBuy = pendingBuy;
	}

	private static Integer contactosIniciales;
	public static Integer getContactosIniciales(Context context) {
		if (contactosIniciales == null){
			contactosIniciales = getPreferences(context).getInt("CONTACTOSINICIALES", 0);
		}
		return contactosIniciales;
	}

	public static void setContactosIniciales(Context context, Integer contactosIniciales) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("CONTACTOSINICIALES", contactosIniciales);
		editor.commit();
		PreferencesHelper.contactosIniciales = contactosIniciales;
	}

	private static Integer contactosConfirmados;
	public static Integer getContactosConfirmados(Context context) {
		if (contactosConfirmados == null){
			contactosConfirmados = getPreferences(context).getInt("CONTACTOSCONFIRMADOS", 0);
		}
		return contactosConfirmados;
	}

	public static void setContactosConfirmados(Context context, Integer contactosConfirmados) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("CONTACTOSCONFIRMADOS", contactosConfirmados);
		editor.commit();
		PreferencesHelper.contactosConfirmados = contactosConfirmados;
	}

	private static Boolean syncInicial;
	public static Boolean getSyncInicial(Context context) {
		if (syncInicial == null){
			syncInicial = getPreferences(context).getBoolean("SYNCINICIAL", false);
		}
		return syncInicial;
	}

	public static void setSyncIncial(Context context, Boolean syncInicial) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("SYNCINICIAL", syncInicial);
		editor.commit();
		PreferencesHelper.syncInicial = syncInicial;
	}

	private static Integer versionInstalled;

	/**
	 * Defaults to 1 when no version has been stored.
	 */
	public static int getVersionInstalled(Context context) {
		if (versionInstalled == null){
			versionInstalled = getPreferences(context).getInt("VERSIONINSTALLED", 1);
		}
		return versionInstalled;
	}

	public static void setVersionInstalled(Context context, int version) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("VERSIONINSTALLED",version);
		editor.commit();
		PreferencesHelper.versionInstalled = version;
	}

	private static String versionUpdated;

	public static String getVersionUpdated(Context context) {
		if (versionUpdated == null){
			versionUpdated = getPreferences(context).getString("VERSIONUPDATED", null);
		}
		return versionUpdated;
	}

	/**
	 * Commits the version first; the second commit then clears "UPDATEREQUIRED", which has no
	 * getter or cache in this class.
	 */
	public static void setVersionUpdated(Context context, String version) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("VERSIONUPDATED",version);
		editor.commit();

		editor.putBoolean("UPDATEREQUIRED",false).commit();
		PreferencesHelper.versionUpdated = version;
	}

	private static Boolean bossFeedback;

	public static Boolean getBossFeedback(Context context) {
		if (bossFeedback == null){
			bossFeedback = getPreferences(context).getBoolean("BOSS_FEEDBACK", false);
		}
		return bossFeedback;
	}
	public static void setBossFeedback(Context context, Boolean valor) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("BOSS_FEEDBACK", valor);
		editor.commit();
		PreferencesHelper.bossFeedback = valor;
	}

	private static Boolean sendedFeedback;

	public static Boolean getSendedFeedback(Context context) {
		if (sendedFeedback == null){
			sendedFeedback = getPreferences(context).getBoolean("SENDED_FEEDBACK", false);
		}
		return sendedFeedback;
	}
	public static void setSendedFeedback(Context context, Boolean valor) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("SENDED_FEEDBACK", valor);
		editor.commit();
		PreferencesHelper.sendedFeedback = valor;
	}

	/**
	 * Set back to false by restartPreferences.
	 */
	private static Boolean updateContactPending;
	public static Boolean getUpdateContactPending(Context context) {
		if (updateContactPending == null){
			updateContactPending = getPreferences(context).getBoolean("UPDATE_CONTACT_PENDING", false);
		}
		return updateContactPending;
	}
	public static void setUpdateContactPending(Context context, boolean isPending) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("UPDATE_CONTACT_PENDING", isPending);
		editor.commit();
		PreferencesHelper.updateContactPending = isPending;
	}

	/**
	 * Holds a single string, or null when none has been stored or after restartPreferences.
	 */
	private static String  accountsAnterior;
	public static String getAccountsAnterior(Context context) {
		if (accountsAnterior == null){
			accountsAnterior = getPreferences(context).getString("ACCOUNTSANTERIOR", null);
		}
		return accountsAnterior;
	}
	public static void setAccountsAnterior(Context context, String accounts) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("ACCOUNTSANTERIOR",accounts);
		editor.commit();
		PreferencesHelper.accountsAnterior = accounts;
	}

	/**
	 * Defaults to false; like the other flags it is read from storage only once per process.
	 */
	private static Boolean requestDialogShow;
	public static Boolean getRequestDialogShow(Context context) {
		if (requestDialogShow == null){
			requestDialogShow = getPreferences(context).getBoolean("REQUEST_DIALOG_SHOW", false);
		}
		return requestDialogShow;
	}
	public static void setRequestDialogShow(Context context, Boolean requestDialogShow) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean("REQUEST_DIALOG_SHOW",requestDialogShow);
		editor.commit();
		PreferencesHelper.requestDialogShow = requestDialogShow;
	}
}
