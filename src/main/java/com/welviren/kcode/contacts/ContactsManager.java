/*
 * Keeps local contact records, reached through Globals.getDbManager, in step with the Android
 * contacts provider and a remote server. Raw contacts in sync and local accounts are read into
 * LxCard objects and saved locally. New ones are mirrored into a raw contact under the account
 * stored in preferences and tied to their source with aggregation exceptions. Insert, update and
 * delete requests go out through XMPPService, either batched in pendingRequests or put on its
 * message queue when offline or when the card has no server id. In the other direction,
 * updateContact rewrites the mirrored raw contact and the qualifying secondary raw contacts from
 * the card. The static masterAccounts, accountSelection and pending* fields are shared between
 * these paths, and every synchronized static method locks the same class monitor.
 */
package com.welviren.kcode.contacts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.KCodeActivity;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.AddressClass;
import com.welviren.kcode.classes.EmailClass;
import com.welviren.kcode.classes.EventClass;
import com.welviren.kcode.classes.InfoAccount;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.OrgClass;
import com.welviren.kcode.classes.OtherClass;
import com.welviren.kcode.classes.PhoneClass;
import com.welviren.kcode.classes.RelationClass;
import com.welviren.kcode.classes.UrlClass;
import com.welviren.kcode.exceptions.DeletedAccountException;
import com.welviren.kcode.storage.PreferencesHelper;
import com.welviren.kcode.storage.RemoveClass;
import com.welviren.kcode.storage.StorageHelper;
import com.welviren.kcode.webservices.JsonAccountResponse;
import com.welviren.kcode.webservices.SoapServices;
import com.welviren.kcode.webservices.XMPPOperationsAsync;
import com.welviren.kcode.webservices.XMPPService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContactsManager
{

	/**
	 * Account type that createCustomAccount adds and removeAllContactsCustomAccount clears.
	 * syncFromAgendaV2 treats a raw contact of this type as the app's own mirror, filling the
	 * card's main raw-contact fields, rather than as a secondary account.
	 */
	public static final String KYLOOK_ACCOUNT_TYPE = "com.kylook.account";
	/**
	 * GOOGLE_ACCOUNT_TYPE and YAHOO_ACCOUNT_TYPE are the only types isSyncAccount accepts, so they
	 * are the only accounts whose master flag from the server is consulted.
	 */
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String YAHOO_ACCOUNT_TYPE = "com.yahoo.mobile.client.share.account";
	/**
	 * Only getAllAccounts lists this type. isValidAccount does not accept it, and the query in
	 * syncFromAgendaV2 does not select it.
	 */
	public static final String WHATSAPP_ACCOUNT_TYPE = "com.whatsapp";
	public static final String TAG = "Kylook/ContactsManager";

	/**
	 * Cached local-account type computed by getLocalSelection and also kept under the
	 * "LOCALACCOUNT" preference; null means it has not been computed yet.
	 */
	public static String accountSelection;

	/**
	 * Operation code of the most recent request appended to pendingRequests: queueInsertContact
	 * sets 1, queueDeleteContact 2 and queueUpdateContact 3. When exactly one request is left at
	 * the end of a sync pass, syncFromAgendaV2 uses this code to choose the single-contact call
	 * that sends it.
	 */
	static int pendingOperation;
	/**
	 * Image flag of the last update appended by queueUpdateContact. It is passed to
	 * modificarContacto when that update is the only request left.
	 */
	static boolean pendingImageChanged;
	/**
	 * Card of the last request appended to pendingRequests. With a single request pending it is
	 * sent on its own instead of as a batch.
	 */
	static LxCard pendingCard;
	/**
	 * Request strings gathered during syncFromAgendaV2 and sent through addBatchOperation. The
	 * list is created anew at the start of each sync, and the queue methods that append to it
	 * expect a sync run to have created it.
	 */
	static List<String> pendingRequests;

	/**
	 * Cached master flags per sync account, as returned by getMasterAccounts. syncFromAgendaV2
	 * resets it and the update paths refresh it, while deleteContactSecondariesContacts reads
	 * whatever value was cached last. A null value makes every sync account count as master in the
	 * update and delete checks.
	 */
	private static ArrayList<JsonAccountResponse> masterAccounts;

	/**
	 * Stores the first GOOGLE_ACCOUNT_TYPE account as the preferred account. When the device has
	 * none, it stores empty name and type strings, which overwrite any earlier choice.
	 */
	public static void firstSync(Context context)
	{
		Account acct = getOptimalAccount(context);

		if (acct != null)
		{
			PreferencesHelper.setAccountName(context, acct.name);
			PreferencesHelper.setAccountType(context, acct.type);

		}
		else
		{
			PreferencesHelper.setAccountName(context, "");
			PreferencesHelper.setAccountType(context, "");
		}
	}

	/**
	 * Returns the first GOOGLE_ACCOUNT_TYPE account in the order AccountManager lists them, or
	 * null when there is none.
	 */
	public static Account getOptimalAccount(Context context)
	{
		Account account = null;
		AccountManager am = AccountManager.get(context);

		Account[] byType = am
				.getAccountsByType(ContactsManager.GOOGLE_ACCOUNT_TYPE);
		if (byType.length > 0)
			account = byType[0];

		return account;
	}

	public static Account[] getAllGoogleAccounts(Context context)
	{
		AccountManager am = AccountManager.get(context);

		return am.getAccountsByType(ContactsManager.GOOGLE_ACCOUNT_TYPE);
	}

	/**
	 * Filters all device accounts down to the two sync types. getMasterAccounts and
	 * makeAccountsInvisible both build on this list.
	 */
	public static Account[] getAllSyncAccounts(Context context)
	{
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();

		ArrayList<Account> lstAccounts = new ArrayList<>();

		for (Account a : accounts)
		{
			if (a.type.equals(ContactsManager.GOOGLE_ACCOUNT_TYPE)
					|| a.type.equals(ContactsManager.YAHOO_ACCOUNT_TYPE))
			{
				lstAccounts.add(a);
			}
		}

		return lstAccounts.toArray(new Account[lstAccounts.size()]);
	}

	/**
	 * Keeps the same sync types as getAllSyncAccounts plus the custom type and
	 * WHATSAPP_ACCOUNT_TYPE. syncFromAgendaV2 uses this list to tell whether the account of a
	 * vanished secondary raw contact still exists on the device.
	 */
	public static Account[] getAllAccounts(Context context)
	{
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();

		ArrayList<Account> lstAccounts = new ArrayList<>();

		for (Account a : accounts)
		{
			if (a.type.equals(ContactsManager.KYLOOK_ACCOUNT_TYPE)
					|| a.type.equals(ContactsManager.GOOGLE_ACCOUNT_TYPE)
					|| a.type.equals(ContactsManager.YAHOO_ACCOUNT_TYPE)
					|| a.type.equals(ContactsManager.WHATSAPP_ACCOUNT_TYPE))
			{
				lstAccounts.add(a);
			}
		}

		return lstAccounts.toArray(new Account[lstAccounts.size()]);
	}

	/**
	 * Reports every device account to the server, with flag "1" when automatic sync of contacts is
	 * on for it and "0" otherwise. Nothing happens without internet. Globals.isSendingDevices is
	 * true only while the list is built and sent.
	 */
	public static void sendAllAccounts(Context context, Boolean sync)
	{

		if (!Globals.isInternetAvailable())
		{
			return;
		}

		Globals.isSendingDevices = true;

		try
		{
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccounts();

			ArrayList<JsonAccountResponse> lstAccounts = new ArrayList<>();

			for (Account a : accounts)
			{
				// The flag is read per account against the contacts authority, so an account whose
				// contact sync is switched off is reported with "0" even when its other sync
				// adapters are on.
				if (ContentResolver.getSyncAutomatically(a,
						ContactsContract.AUTHORITY))
					lstAccounts.add(new JsonAccountResponse(a.name, "1",
							a.type));
				else
					lstAccounts
							.add(new JsonAccountResponse(a.name, "0", a.type));
			}


            // The send time is recorded before the credential check, so it advances even when no
            // request is made.
            Globals.lastDeviceSend = System.currentTimeMillis();

            String username = Globals.getUsername(context);
            String password = Globals.getPassword(context);

            // No request goes out unless both username and password are non-null and non-empty.
            if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
            {
                SoapServices.processDeviceAccounts(context, username, password, lstAccounts, sync);
            }

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
            // Reset in finally, so a failed send does not leave the flag set.
            Globals.isSendingDevices = false;
		}

	}
	
	/**
	 * Makes the given account the preferred one and reports it with flag "1", using the
	 * two-argument JsonAccountResponse, which carries no account type. Then it switches off the
	 * account's automatic contact sync. A failed report is printed, and it does not stop that last
	 * step.
	 */
	public static void loginAccount(Context context, Account info)
	{
		PreferencesHelper.setPreferedAccountIsLocal(context, false);

		PreferencesHelper.setAccountName(context, info.name);
		PreferencesHelper.setAccountType(context, info.type);

		ArrayList<JsonAccountResponse> lst = new ArrayList<>();
		lst.add(new JsonAccountResponse(info.name, "1"));
		try
		{
			SoapServices.processDeviceAccounts(context, Globals.getUsername(context), Globals.getPassword(context), lst, false);
            Globals.lastDeviceSend = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		ContentResolver.setSyncAutomatically(info, ContactsContract.AUTHORITY, false);
	}
	
	/**
	 * True only when AccountManager still lists an account with exactly this name and type.
	 * addContact, addContactWithBulkInsert and syncFromAgendaV2 answer a false result by wiping
	 * the app through reiniciarApp.
	 */
	public static boolean isAliveAccount(Context context, String accountName, String accountType)
	{
		AccountManager am = AccountManager.get(context);

		Account[] byType = am.getAccountsByType(accountType);
		for (Account a : byType)
		{
			if (a.name.equals(accountName) && a.type.equals(accountType))
				return true;
		}

		return false;
	}

	public static Account[] getAccounts(Context context)
	{
		AccountManager am = AccountManager.get(context);
		return am.getAccounts();
	}

	/**
	 * Keeps a single custom-type account named accountName. Every custom-type account whose name
	 * differs when both are lowercased is removed. A match, for example "ana" when "Ana" is asked
	 * for, is reused: all custom-type raw contacts are deleted and true is returned. Otherwise a
	 * new account is added, and true is returned only if addAccountExplicitly succeeds.
	 */
	public static boolean createCustomAccount(Context context, String accountName)
	{
		AccountManager accountManager = AccountManager.get(context);
		boolean retorno = false;

		Account[] accounts = accountManager
				.getAccountsByType(ContactsManager.KYLOOK_ACCOUNT_TYPE);

		boolean found = false;
		for (Account a : accounts)
		{
			// removeAccount is called with no callback or handler, so the loop goes on without
			// waiting for the removal to finish.
			if (a.name.toLowerCase().equals(accountName.toLowerCase()))
			{
				found = true;
			}
			else
			{
				accountManager.removeAccount(a, null, null);
			}
		}

		if (found)
		{
			// Reusing the account clears every raw contact of the custom type, so the phone book
			// mirror starts empty and has to be filled again.
			removeAllContactsCustomAccount(context);
			retorno = true;
		}
		else
		{
			boolean result;
			result = accountManager.addAccountExplicitly(
					new Account(accountName, ContactsManager.KYLOOK_ACCOUNT_TYPE), null,
					null);
	
			// When addAccountExplicitly returns false, nothing else happens and the method returns
			// false.
			if (result)
			{
				Bundle bundle = new Bundle();
				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
						ContactsManager.KYLOOK_ACCOUNT_TYPE);
	
				((AccountAuthenticatorActivity) context).setAccountAuthenticatorResult(bundle);
	
				try
				{
					// The new account's ungrouped contacts are made visible first, and then
					// makeAccountsInvisible hides those of the sync and local accounts. An
					// exception from makeVisible is printed, and the account still counts as
					// created.
					ContactsManager.makeVisible(context, accountName,
							ContactsManager.KYLOOK_ACCOUNT_TYPE, true);
				}
				catch (RemoteException e)
				{
	
					e.printStackTrace();
				}
				catch (OperationApplicationException e)
				{
	
					e.printStackTrace();
				}
				makeAccountsInvisible(context, accountManager);
				retorno = true;
			}
		}
		return retorno;
	}

	/**
	 * Writes UNGROUPED_VISIBLE 0 for each sync account and for each account of the local type
	 * returned by getLocalAccountType. The first exception ends the whole pass, so accounts after
	 * it keep their current setting.
	 */
	public static void makeAccountsInvisible(Context context, AccountManager am)
	{
		try
		{
			for (Account a : getAllSyncAccounts(context))
			{
				ContactsManager.makeVisible(context, a.name, a.type, false);
			}

			for (Account a : am.getAccountsByType(getLocalAccountType(context)))
			{
				ContactsManager.makeVisible(context, a.name, a.type, false);
			}
		}
		catch (RemoteException e)
		{

			e.printStackTrace();
		}
		catch (OperationApplicationException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Writes one Settings row for the account in a single-operation batch, mapping visible to
	 * UNGROUPED_VISIBLE 1 and false to 0. Unlike setAccountContactsVisibility, it lets the
	 * provider's exceptions reach the caller.
	 */
	public static void makeVisible(Context context, String accountName,
			String accountType, boolean visible) throws OperationApplicationException,
			RemoteException
	{
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
		operationList
				.add(ContentProviderOperation
						.newInsert(android.provider.ContactsContract.Settings.CONTENT_URI)
						.withValue(android.provider.ContactsContract.Settings.ACCOUNT_TYPE, accountType)
						.withValue(android.provider.ContactsContract.Settings.ACCOUNT_NAME, accountName)
						.withValue(android.provider.ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1: 0)
						.build());

		ContentResolver cr = context.getContentResolver();
		cr.applyBatch(ContactsContract.AUTHORITY, operationList);// insert
	}

	/**
	 * Writes the card as a new raw contact in the account stored in preferences, all in one batch.
	 * Returns -1 when the card is not meant for the phone book or when the batch fails.
	 * Otherwise it returns the batch index of the raw-contact insert, which is always 0, not the
	 * raw contact id; that id is stored through card.setIdRawContact. Throws
	 * DeletedAccountException while logging out, or after wiping the app when the stored account
	 * is gone.
	 */
	synchronized public static int addContact(Context context, LxCard card, Boolean withSuffix) throws DeletedAccountException
	{
		String accountType;
		String accountName;

		accountType = PreferencesHelper.getAccountType(context);
		accountName = PreferencesHelper.getAccountName(context);

		// This check comes before the logout and account checks, so a card not meant for the phone
		// book returns -1 even while a logout is under way.
		if (!card.toNative)
		{
			Log.d(TAG, "Contact " + card.getName() + " onlyNative, omiting addContact");
			return -1;
		}

		if (Globals.isLogout)
		{
			throw new DeletedAccountException();
		}

		// When either stored value is null, the account check is skipped and the insert goes ahead
		// with those nulls.
		if (accountName != null && accountType != null)
		{
			if (!isAliveAccount(context, accountName, accountType))
			{
				reiniciarApp(context);
				throw new DeletedAccountException();
			}
		}

		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		int backReference;
		ContentResolver cr;

		// The raw-contact insert is the first operation, so its index is 0. Every data row refers
		// back to it through withValueBackReference, which lets the whole contact go in with one
		// applyBatch.
		backReference = operationList.size();


		operationList
				.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, accountType)
						.withValue(RawContacts.ACCOUNT_NAME, accountName)
						.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
						.build());

		// The resolver is fetched here because ContactOperations.addPhoto takes it while the batch
		// is being built.
		cr = context.getContentResolver();


		// A row of the app's custom profile mime type holds card.getId() in DATA1. This ties the
		// raw contact back to the local record.
		operationList
				.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								backReference)
						.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.welviren.kcode.profile")
						.withValue(ContactsContract.Data.DATA1, card.getId())
						.withValue(ContactsContract.Data.DATA2, "Kylook Profile")
						.withValue(ContactsContract.Data.DATA3, "Edit Profile")
						.build());

		// When hasValidAccount finds the card in a valid account, the detail rows are skipped and
		// only the profile row and the name row are written. The details then stay in that other
		// raw contact.
		if (!hasValidAccount(card, context))
		{
			if (card.isHasImage())
			{
				// The stored picture is read at size 200 and written as PNG at quality 100. A
				// missing picture gives null, and then no photo row is added.
				Bitmap image = StorageHelper.getPicture(context,
						"contact" + Integer.toString(card.getId()),
						200,
						StorageHelper.MODE.INTERNAL);

				if (image != null)
				{
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					operationList.add(ContactOperations.addPhoto(cr,
							backReference, byteArray));
				}
			}

			// Utils.toTimestamp may return an empty string. Only a non-empty date becomes a
			// birthday event row.
			if (card.getBday() != null)
			{
				String bday = Utils.toTimestamp(card.getBday());

				if (!bday.isEmpty())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											backReference)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/contact_event")
									.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
											bday)
									.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
											ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
									.build());
				}
			}

			if (card.getEvents() != null && card.getEvents().size() > 0)
			{
				for (EventClass e : card.getEvents())
				{
					// An event with a null value, or with a date that converts to an empty string,
					// is skipped. DATA3 gets the card label only when the type is empty or equals
					// TYPE_CUSTOM. In the other case the expression gives "", which
					// returnStringOrNull turns into null.
					if(e.getValue() != null ) {
						String date = Utils.toTimestamp(e.getValue());
						if(!date.isEmpty()) {
							operationList
									.add(ContentProviderOperation
											.newInsert(Data.CONTENT_URI)
											.withValueBackReference(
													ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
													backReference)
											.withValue(
													Data.MIMETYPE,
													"vnd.android.cursor.item/contact_event")
											.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, date)
											.withValue(
													ContactsContract.CommonDataKinds.Event.TYPE,
													returnStringOrNull(e.toTypeAndroid()))
											.withValue(
													ContactsContract.Data.DATA3,
													returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)) ? "" : e.getLabel()))
											.build());
						}
					}
				}
			}

			if (card.getPhones() != null && card.getPhones().size() > 0)
			{

				for (PhoneClass p : card.getPhones())
				{
					// Phones with a null or empty number are skipped.
					if (p.getValue() != null && !p.getValue().isEmpty())
					{
						// A type that does not parse as an integer is printed and left at 0, which
						// equals Phone.TYPE_CUSTOM, so the card label is stored. For example, type
						// "2" stores no label, while type "0" or "x" stores it. Phone.TYPE still
						// receives the raw string.
						Integer type = 0;
						try {
							type = Integer.valueOf(p.toTypeAndroid());
						}catch (Exception e){
							e.printStackTrace();
						}
						operationList.add(
								ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												backReference)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/phone_v2")
										.withValue(Phone.NUMBER,
												returnStringOrNull(p.getValue()))
										.withValue(
												Phone.TYPE,
												returnStringOrNull((p.toTypeAndroid())))
										.withValue(
												Data.DATA3,
												returnStringOrNull((!p.toTypeAndroid().isEmpty() && !type.equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) ? "" : p.getLabel()))
										.build());
					}
				}
			}
			// Same label rule as for phones, written the other way round: the label is used when
			// the type is empty or custom, and null otherwise. A non-empty type that is not a
			// number throws NumberFormatException out of addContact, and so do the typed rows
			// below.
			if (card.getEmails() != null && card.getEmails().size() > 0)
			{
				for (EmailClass e : card.getEmails())
				{
					if (e.getValue() != null && !e.getValue().isEmpty())
					{
						operationList.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										backReference)
								.withValue(
										Data.MIMETYPE,
										"vnd.android.cursor.item/email_v2")
								.withValue(ContactsContract.CommonDataKinds.Email.DATA,
										returnStringOrNull(e.getValue()))
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
										returnStringOrNull(e.toTypeAndroid()))
								.withValue(
										Data.DATA3,
										returnStringOrNull(e.toTypeAndroid().isEmpty() || Integer
												.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) ? e.getLabel() : ""))
								.build());

					}
				}
			}
			// An organization row is written when company or title is non-empty, and it always
			// carries Organization.TYPE_CUSTOM.
			if (card.getOrgs() != null && card.getOrgs().size() > 0)
			{
				for (OrgClass e : card.getOrgs())
				{
					if ((e.getOrganization() != null && !e.getOrganization().isEmpty())
							|| (e.getJob() != null && !e.getJob().isEmpty()))
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												backReference)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/organization")
										.withValue(Organization.COMPANY,
												returnStringOrNull(e.getOrganization()))
										.withValue(Organization.TITLE,
												returnStringOrNull(e.getJob()))
										.withValue(Organization.TYPE,
												Organization.TYPE_CUSTOM).build());
					}
				}
			}

			// Unlike addContactWithBulkInsert, an empty note is skipped here.
			if (card.getNote() != null && !card.getNote().isEmpty())
			{
				operationList.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								backReference)
						.withValue(Data.MIMETYPE,
								"vnd.android.cursor.item/note")
						.withValue(Note.NOTE,
								returnStringOrNull(card.getNote())).build());
			}

			// Every address is written, even one whose fields are all blank, which
			// returnStringOrNull stores as nulls. TYPE comes from getType(), while the label rule
			// is tested on toTypeAndroid().
			if (card.getAddresses() != null && card.getAddresses().size() > 0)
			{
				for (AddressClass e : card.getAddresses())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											backReference)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/postal-address_v2")
									.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
											returnStringOrNull(e.getDirExt()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
											returnStringOrNull(e.getApCorreos()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
											returnStringOrNull(e.getCp()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.CITY,
											returnStringOrNull(e.getLoc()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
											returnStringOrNull(e.getCountry()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.REGION,
											returnStringOrNull(e.getRegion()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.STREET,
											returnStringOrNull(e.getDir()))
												.withValue(
														StructuredPostal.TYPE,
														returnStringOrNull(e.getType()))
												.withValue(
														ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
														returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)) ? "" : e.getLabel()))
									.build());
				}
			}
			// The URL is stored as given, without trimming. TYPE is the raw toTypeAndroid()
			// string, so an empty type is stored as "" rather than null.
			if (card.getUrls() != null && card.getUrls().size() > 0)
			{
				for (UrlClass e : card.getUrls())
				{
					if (e.getValue() != null && !e.getValue().isEmpty())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												backReference)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/website")
										.withValue(
												ContactsContract.CommonDataKinds.Website.URL,
												(e.getValue()))
										.withValue(
												ContactsContract.CommonDataKinds.Website.TYPE,
												e.toTypeAndroid())
										.withValue(
												ContactsContract.CommonDataKinds.Website.LABEL,
												returnStringOrNull(((!e.toTypeAndroid().isEmpty() && !Integer
														.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)) ? "" : e.getLabel())))
										.build());
					}
				}
			}
			// Entries of getOthers() become instant-messaging rows. The label goes into the column
			// named by Event.LABEL, which, like Im.LABEL, is the common DATA3 column.
			if (card.getOthers() != null && card.getOthers().size() > 0)
			{
				for (OtherClass e : card.getOthers())
				{
					if (e.getValue() != null && !e.getValue().isEmpty())
					{
						operationList.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValueBackReference(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										backReference)
								.withValue(Data.MIMETYPE,
										"vnd.android.cursor.item/im")
								.withValue(Im.DATA,
										returnStringOrNull(e.getValue()))
								.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
										returnStringOrNull(e.toTypeAndroid()))
								.withValue(
										ContactsContract.CommonDataKinds.Event.LABEL,
										returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)) ? "" : e.getLabel()))
								.build());
					}
				}
			}
			// Relations with a non-empty value become relation rows under the same type and label
			// rule.
			if (card.getRelations() != null && card.getRelations().size() > 0)
			{
				for (RelationClass e : card.getRelations())
				{
					if (e.getValue() != null && !e.getValue().isEmpty())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValueBackReference(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												backReference)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/relation")
										.withValue(
												ContactsContract.CommonDataKinds.Relation.NAME,
												returnStringOrNull(e.getValue()))
										.withValue(
												ContactsContract.CommonDataKinds.Relation.TYPE,
												returnStringOrNull(e.toTypeAndroid()))
										.withValue(
												ContactsContract.CommonDataKinds.Relation.LABEL,
												returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM)) ? "" : e.getLabel()))
										.build());
					}
				}
			}
		}
		else
		{
			Log.d(TAG, "El contacto ya esta en otra cuenta valida, escribiendo solo nombres en contacto kylook.");
		}

		// Name parts default to "" and are trimmed; the display name is copied as it is, without
		// trimming.
		String displayName = "";
		String firstName = "";
		String prefixName = "";
		String lastName = "";
		String sufixName = "";
		String middleName = "";


		if (card.getDisplayName() != null)
		{
			displayName = card.getDisplayName();
		}

		if (card.getName() != null)
		{
			firstName = card.getName().trim();
		}

		if (card.getPrefix() != null)
		{
			prefixName = card.getPrefix().trim();
		}

		if (card.getFamilyName() != null)
		{
			lastName = card.getFamilyName().trim();
		}

		if (card.getSufix() != null)
		{
			sufixName = card.getSufix().trim();
		}
		if (card.getSecondName() != null)
		{
			middleName = card.getSecondName().trim();
		}

		// On the retry after an SQLiteException the display name gets the suffix "-o"; for example
		// "Ana" becomes "Ana-o".
		if(withSuffix){
			displayName = displayName + "-o";
		}

		// The structured-name row is added after all detail rows, and it is written whether or not
		// the details were skipped.
		operationList
				.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								backReference)
						.withValue(Data.MIMETYPE,
								"vnd.android.cursor.item/name")
						.withValue(StructuredName.DISPLAY_NAME, displayName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
								firstName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.PREFIX,
								prefixName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
								lastName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
								sufixName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
								middleName).build());


		ContentProviderResult[] res = null;
		try
		{
			// On SQLiteException the whole method runs once more with withSuffix true, including
			// the account checks; a second failure returns -1. Any other exception also returns
			// -1 without storing a raw id.
			res = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,operationList);// insert
		}catch (SQLiteException e){
			// retry once with a modified display name
			if(!withSuffix)
			{
				return addContact(context, card, true);
			}
			return -1;
		}

		catch (Exception e1)
		{

			e1.printStackTrace();
			return -1;
		}

		try
		{
			// res[0] is the result of the raw-contact insert, so parseId on its URI gives the new
			// raw contact id.
			if (res != null)
			{
				if (res.length > 0)
				{
					int rawContactID = (int) ContentUris.parseId(res[0].uri);

					Cursor cursorRaw = cr.query(RawContacts.CONTENT_URI, null,
							RawContacts._ID + " =?",
							new String[] { String.valueOf(ContentUris.parseId(res[0].uri)) }, null);
					try
					{
						if (cursorRaw != null)
						{
							// The id is set on the card as soon as the cursor is non-null, and
							// VERSION is read only when the row is found. If the version then
							// fails to parse, the exception is logged and saveIdRawContact is not
							// reached, although the card already holds the id.
							card.setIdRawContact(rawContactID);

							if (cursorRaw.moveToNext())
							{
								card.setContactVersion(cursorRaw.getString(cursorRaw
										.getColumnIndex(RawContacts.VERSION)));
							}
							Globals.getDbManager(context)
									.saveContactVersion(card.getId(),Integer.parseInt(card.getContactVersion()));
							Globals.getDbManager(context).saveIdRawContact(card.getId(), card.getIdRawContact());
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "addContact", e);
					}
					finally
					{
						if (cursorRaw != null)
						{
							cursorRaw.close();
						}
					}
				}
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		return backReference;
	}

	/**
	 * Returns the _ID of the last raw contact whose primary display name equals name, or -1 when
	 * none matches or the cursor is null. For example, matches with ids 12 and 40 give 40.
	 */
	public static int existWithDisplayName(Context context, String name){
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(RawContacts.CONTENT_URI,new String[]{RawContacts._ID},RawContacts.DISPLAY_NAME_PRIMARY+" = ?",new String[]{name},null);
		int id = -1;
		if(c != null) {
			while (c.moveToNext()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}


	/**
	 * Inserts the raw contact with a single insert, then all data rows with one bulkInsert that
	 * uses the real raw contact id instead of back references. These are two separate provider
	 * calls, so a failing bulkInsert leaves the raw contact in place. There is no toNative or
	 * hasValidAccount check, and no photo, event or relation rows are written. The returned value
	 * is the new raw contact id.
	 */
	public static int addContactWithBulkInsert(Context context, LxCard card) throws DeletedAccountException
	{
		String accountType;
		String accountName;

		List<ContentValues> cvList;
		int backReference = 0;

		accountType = PreferencesHelper.getAccountType(context);
		accountName = PreferencesHelper.getAccountName(context);
		if(Globals.isLogout)
		{
			throw new DeletedAccountException();
		}

		if(accountName != null && accountType != null) {
			if (!isAliveAccount(context, accountName, accountType)) {
				reiniciarApp(context);
				throw new DeletedAccountException();
			}
		}
		// The timings logged below measure only the milliseconds elapsed between steps.
		long before = System.currentTimeMillis();

		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_TYPE, accountType);
		values.put(RawContacts.ACCOUNT_NAME, accountName);
		values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);
		Uri r = cr.insert(RawContacts.CONTENT_URI, values);
		backReference = (int) ContentUris.parseId(r);

		Log.d(TAG, "tiempo primer insert: " + (System.currentTimeMillis() - before) + "ms");
		
		cvList = new ArrayList<>();

		before = System.currentTimeMillis();

		ContentValues v = new ContentValues();
		v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
		v.put(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.welviren.kcode.profile");
		v.put(ContactsContract.Data.DATA1, card.getId());
		v.put(ContactsContract.Data.DATA2, "Kylook Profile");
		v.put(ContactsContract.Data.DATA3, "Edit Profile");
		cvList.add(v);

		// The birthday row is added even when Utils.toTimestamp returns an empty string.
		if (card.getBday() != null)
		{
			v = new ContentValues();
			v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
			v.put(Data.MIMETYPE, "vnd.android.cursor.item/contact_event");
			v.put(ContactsContract.CommonDataKinds.Event.START_DATE,
					Utils.toTimestamp(card.getBday()));
			v.put(ContactsContract.CommonDataKinds.Event.TYPE,
					ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
			cvList.add(v);
		}

		if (card.getPhones() != null && card.getPhones().size() > 0)
		{

			for (PhoneClass p : card.getPhones())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
				v.put(Phone.NUMBER, returnStringOrNull(p.getValue()));
				v.put(Phone.TYPE, returnStringOrNull((p.toTypeAndroid())));
				// Labels are stored as given for phones, emails and addresses, whatever the type,
				// unlike the custom-type rule in addContact.
				v.put(Data.DATA3, returnStringOrNull(p.getLabel()));
				cvList.add(v);
			}
		}
		if (card.getEmails() != null && card.getEmails().size() > 0)
		{
			for (EmailClass e : card.getEmails())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/email_v2");
				v.put(ContactsContract.CommonDataKinds.Email.DATA, returnStringOrNull(e.getValue()));
				v.put(ContactsContract.CommonDataKinds.Email.TYPE, returnStringOrNull(e.toTypeAndroid()));
				v.put(Data.DATA3, returnStringOrNull(e.getLabel()));
				cvList.add(v);

			}
		}
		
		// An organization row is written for every entry, even when company and title are both
		// empty.
		if (card.getOrgs() != null && card.getOrgs().size() > 0)
		{
			for (OrgClass e : card.getOrgs())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/organization");
				v.put(Organization.COMPANY, returnStringOrNull(e.getOrganization()));
				v.put(Organization.TITLE, returnStringOrNull(e.getJob()));
				v.put(Organization.TYPE, Organization.TYPE_CUSTOM);
				cvList.add(v);
			}
		}
		// A note row is written whenever the note is non-null; an empty or blank note is stored as
		// null.
		if (card.getNote() != null)
		{
			v = new ContentValues();
			v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
			v.put(Data.MIMETYPE, "vnd.android.cursor.item/note");
			v.put(Note.NOTE, returnStringOrNull(card.getNote()));
			cvList.add(v);
		}
		
		if (card.getAddresses() != null && card.getAddresses().size() > 0)
		{
			for (AddressClass e : card.getAddresses())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/postal-address_v2");
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,returnStringOrNull(e.getDirExt()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX,returnStringOrNull(e.getApCorreos()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,returnStringOrNull(e.getCp()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY,returnStringOrNull(e.getLoc()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,returnStringOrNull(e.getCountry()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION,returnStringOrNull(e.getRegion()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET,returnStringOrNull(e.getDir()));
				v.put(StructuredPostal.TYPE,returnStringOrNull(e.getType()));
				v.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,returnStringOrNull(e.getLabel()));
				cvList.add(v);
			}
		}
		if (card.getUrls() != null && card.getUrls().size() > 0)
		{
			for (UrlClass e : card.getUrls())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/website");
				v.put(ContactsContract.CommonDataKinds.Website.URL, (e.getValue()));
				v.put(ContactsContract.CommonDataKinds.Website.TYPE, returnStringOrNull(e.toTypeAndroid()));
				// Here the label is kept only when the type is empty, so a TYPE_CUSTOM type such
				// as "0" gets no label. IM rows below follow the same rule.
				v.put(ContactsContract.CommonDataKinds.Website.LABEL, returnStringOrNull(e.toTypeAndroid().isEmpty() ? e.getLabel() : ""));

				cvList.add(v);
			}
		}
		if (card.getOthers() != null && card.getOthers().size() > 0)
		{
			for (OtherClass e : card.getOthers())
			{
				v = new ContentValues();
				v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
				v.put(Data.MIMETYPE, "vnd.android.cursor.item/im");
				v.put(Im.DATA, returnStringOrNull(e.getValue()));
				v.put(ContactsContract.CommonDataKinds.Im.TYPE, returnStringOrNull(e.toTypeAndroid()));
				v.put(ContactsContract.CommonDataKinds.Event.LABEL, returnStringOrNull(e.toTypeAndroid().isEmpty() ? e.getLabel() : ""));
				cvList.add(v);
			}
		}
		String displayName = "";
		String firstName = "";
		String prefixName = "";
		String lastName = "";
		String sufixName = "";
		String middleName = "";


		if (card.getDisplayName() != null)
		{
			displayName = card.getDisplayName();
		}

		if (card.getName() != null)
		{
			firstName = card.getName().trim();
		}

		if (card.getPrefix() != null)
		{
			prefixName = card.getPrefix().trim();
		}

		if (card.getFamilyName() != null)
		{
			lastName = card.getFamilyName().trim();
		}

		if (card.getSufix() != null)
		{
			sufixName = card.getSufix().trim();
		}
		if (card.getSecondName() != null)
		{
			middleName = card.getSecondName().trim();
		}
		v = new ContentValues();
		v.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backReference);
		v.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
		v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
		v.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
		v.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefixName);
		v.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
		v.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, sufixName);
		v.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
		cvList.add(v);

		ContentValues[] dataValues = new ContentValues[cvList.size()];
		cvList.toArray(dataValues);

		// All data rows go into Data.CONTENT_URI in this single bulkInsert call.
		cr.bulkInsert(Data.CONTENT_URI, dataValues);

		Log.d(TAG, "tiempo preparar datos: " + (System.currentTimeMillis() - before) + "ms");
		before = System.currentTimeMillis();

		int rawContactID;

		// The raw row is read back only to copy its VERSION onto the card; the id itself comes
		// from the insert URI.
		Cursor cursorRaw = cr.query(RawContacts.CONTENT_URI, null,
				RawContacts._ID + " =?",
				new String[] { String.valueOf(ContentUris.parseId(r)) }, null);
		try
		{
			if (cursorRaw != null)
			{
				rawContactID = (int) ContentUris.parseId(r);
				card.setIdRawContact(rawContactID);

				if (cursorRaw.moveToNext())
				{
					card.setContactVersion(cursorRaw.getString(cursorRaw
							.getColumnIndex(RawContacts.VERSION)));
				}

			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "addContact", e);
		}
		finally
		{
			if (cursorRaw != null)
			{
				cursorRaw.close();
			}
		}

		Log.d(TAG, "tiempo preparar datos: " + (System.currentTimeMillis() - before) + "ms");
		before = System.currentTimeMillis();
		try
		{
			// As in addContact, a version that cannot be parsed skips both DB writes.
			Globals.getDbManager(context)
					.saveContactVersion(card.getId(),Integer.parseInt(card.getContactVersion()));
			Globals.getDbManager(context).saveIdRawContact(card.getId(), card.getIdRawContact());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		Log.d(TAG, "tiempo salvar id y versi\u00f3n: " + (System.currentTimeMillis() - before) + "ms");

		return backReference;
	}


	/**
	 * Pushes the card's local data to the provider. replaceContactItems rebuilds the mirrored raw
	 * contact, and when toNative is set each secondary raw contact gets either all fields or only
	 * its name. Nothing happens while logging out. A failing step is printed or logged, and the
	 * remaining steps still run.
	 */
	synchronized public static void updateContact(Context context, LxCard card,
			List<RemoveClass> removes)
	{

		if(Globals.isLogout)
		{
			return;
		}
		try
		{

			replaceContactItems(context, card, removes);
		}
		catch (RemoteException e)
		{

			e.printStackTrace();
		}
		catch (OperationApplicationException e)
		{

			e.printStackTrace();
		}

		// Secondary accounts are touched only for cards meant for the phone book, while the
		// mirrored raw contact above is rebuilt in every case.
		if (card.toNative)
		{
			// Refreshing the cache here also serves deleteContactSecondariesContacts, which reads
			// masterAccounts without refreshing it.
			masterAccounts = getMasterAccounts(context);
			List<InfoAccount> lst = card.getAccounts(context);
			for (InfoAccount a : lst)
			{

				try
				{
					// An account gets the full rewrite when it is a non-sync account of a valid
					// type, or a sync account that is master. While masterAccounts is null, every
					// sync account qualifies.
					if (
							(!isSyncAccount(a) &&
									isValidAccount(a.getAccountName(),
									a.getAccountType(), context)) || (
									isSyncAccount(a) && (
											masterAccounts == null || checkImMaster(masterAccounts, a)))
							)
					{
						updateContactSecondaryAccount(context, card, a, removes);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "updateContact", e);
				}
			}
			// Accounts that getOtherAccounts returns for this list have only their name row
			// updated.
			for (InfoAccount a : card.getOtherAccounts(context, lst))
			{
				try
				{
					updateNamesSecondaryAccount(context, card, a, null);
				}
				catch (Exception e)
				{
					Log.e(TAG, "updateContact", e);
				}
			}
		}

	}

	/**
	 * True for the two sync types only. A null account type throws NullPointerException.
	 */
	public static boolean isSyncAccount(InfoAccount a)
	{
		return a.getAccountType().equals(GOOGLE_ACCOUNT_TYPE) || a.getAccountType().equals(YAHOO_ACCOUNT_TYPE);
	}

	/**
	 * Looks the account up by name only, and the first entry with that name decides: any flag
	 * other than "0", including null, counts as master. With no match, or a null list, only
	 * non-sync accounts count as master. For example, an entry flagged "0" gives false, one
	 * flagged "1" gives true, and a sync account missing from the list gives false.
	 */
	public static boolean checkImMaster(List<JsonAccountResponse> list, InfoAccount info)
	{
		if (list != null)
		{
			for (JsonAccountResponse j : list)
			{
				if (info.getAccountName().equals(j.account))
				{
					return !"0".equals(j.flag);
				}
			}
		}
		return !isSyncAccount(info);
	}

	/**
	 * Rewrites the app's mirrored raw contact in two batches. The first removes its data items
	 * through ContactOperations.deleteAllItemsForRemove. The second inserts the profile row and
	 * the current details and updates the name row in place. Nothing happens while logging out, or
	 * when the raw contact from card.getIdRawContact() no longer exists.
	 */
	synchronized private static void replaceContactItems(Context context, LxCard card, List<RemoveClass> removes)
			throws OperationApplicationException, RemoteException
	{
		ContentResolver cr;
		long rawContactID;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();


		if (Globals.isLogout)
		{
			return;
		}

		cr = context.getContentResolver();

		// The query only confirms that the raw contact still exists. A missing row, a null cursor
		// or an error gives -1, and then the rewrite is skipped.
		Cursor cursorRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts._ID + " = ?",
				new String[] { String.valueOf(card.getIdRawContact()) }, null);

		try
		{
			if (cursorRaw != null)
			{
				if (cursorRaw.moveToNext())
				{
					rawContactID = cursorRaw.getInt(cursorRaw
							.getColumnIndex(ContactsContract.RawContacts._ID));

				}
				else
				{
					rawContactID = -1;
				}
			}
			else
			{
				rawContactID = -1;
			}
		}
		catch (Exception e)
		{
			rawContactID = -1;
			Log.e(TAG, "addContact", e);
		}
		finally
		{
			if (cursorRaw != null)
			{
				cursorRaw.close();
			}
		}
		if (rawContactID != -1L)
		{

			operationList.add(ContactOperations
					.deleteAllItemsForRemove(cr, (int) rawContactID));

			// The removal is applied as its own batch, before and apart from the insert batch
			// built below.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);

			operationList = new ArrayList<>();

			// Inserts carry the raw contact id directly, since the raw contact already exists and
			// no back reference is needed.
			operationList.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValue(
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							(int) rawContactID)
					.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.welviren.kcode.profile")
					.withValue(ContactsContract.Data.DATA1, card.getId())
					.withValue(ContactsContract.Data.DATA2, "Kylook Profile")
					.withValue(ContactsContract.Data.DATA3, "Edit Profile")
					.build());

			// Same split as in addContact: when the card has a valid other account, only the
			// profile row and the name row are written.
			if (!hasValidAccount(card, context))
			{
				// With an image, the photo is added or replaced through the list of operations
				// ContactOperations returns. Without one, the existing photo is deleted, and a
				// null delete operation is simply skipped.
				if (card.isHasImage())
				{
					Bitmap image = StorageHelper.getPicture(context,
							"contact" + Integer.toString(card.getId()),
							200,
							StorageHelper.MODE.INTERNAL);
					if (image != null)
					{
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						image.compress(CompressFormat.PNG, 100, stream);
						byte[] photo = stream.toByteArray();
						for (ContentProviderOperation o : ContactOperations
								.addOrUpdatePhoto(cr, (int) rawContactID,
										photo))
						{
							operationList.add(o);
						}
					}
				}
				else
				{
					ContentProviderOperation o = ContactOperations
							.deletePhoto(cr, (int) rawContactID);
					if (o != null)
					{
						operationList.add(o);
					}
				}

				// Unlike addContact, the birthday row is written even when the converted date is
				// empty.
				if (card.getBday() != null)
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											(int) rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/contact_event")
									.withValue(
											ContactsContract.CommonDataKinds.Event.START_DATE,
											Utils.toTimestamp(card.getBday()))
									.withValue(
											ContactsContract.CommonDataKinds.Event.TYPE,
											ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
									.build());
				}

				if (card.getEvents() != null && card.getEvents().size() > 0)
				{
					for (EventClass e : card.getEvents())
					{
						// Each event is built inside its own try. An event whose value or type
						// cannot be converted is printed and left out, while the others are kept.
						if(e != null) {
							try {
								operationList
										.add(ContentProviderOperation
												.newInsert(Data.CONTENT_URI).withValue(
														ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, (int) rawContactID)
												.withValue(Data.MIMETYPE,
														"vnd.android.cursor.item/contact_event")
												.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
														Utils.toTimestamp(e.getValue()))
												.withValue(ContactsContract.CommonDataKinds.Event.TYPE, returnStringOrNull(e.toTypeAndroid()))
												.withValue(
														ContactsContract.CommonDataKinds.Event.LABEL,
														returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)) ? "" : e.getLabel())
												)
												.build());
							} catch (Exception ignore) {
								ignore.printStackTrace();
							}
						}
					}
				}
				// Phones, emails and the lists below are written without skipping empty values.
				// Blank fields become null through returnStringOrNull, and a non-numeric,
				// non-empty type throws out of the method.
				if (card.getPhones() != null && card.getPhones().size() > 0)
				{
					for (PhoneClass p : card.getPhones())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												(int) rawContactID)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/phone_v2")
										.withValue(Phone.NUMBER,
												returnStringOrNull(p.getValue()))
										.withValue(Phone.TYPE,
												returnStringOrNull(p.toTypeAndroid()))
										.withValue(
												Data.DATA3,
												returnStringOrNull((!p.toTypeAndroid().isEmpty() && !Integer.valueOf(p.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) ? "" : p.getLabel()))
										.build());
					}
				}
				if (card.getEmails() != null && card.getEmails().size() > 0)

				{

					for (EmailClass e : card.getEmails())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												(int) rawContactID)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/email_v2")
										.withValue(ContactsContract.CommonDataKinds.Email.DATA,
												returnStringOrNull(e.getValue()))
										.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
												returnStringOrNull(e.toTypeAndroid()))
										.withValue(
												Data.DATA3,
												returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)) ? "" : e.getLabel()))
										.build());
					}
				}
				if (card.getOrgs() != null)
				{
					if (card.getOrgs().size() > 0)
					{
						for (OrgClass e : card.getOrgs())
						{
							operationList
									.add(ContentProviderOperation
											.newInsert(Data.CONTENT_URI)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
													(int) rawContactID)
											.withValue(
													Data.MIMETYPE,
													"vnd.android.cursor.item/organization")
											.withValue(Organization.COMPANY,
													returnStringOrNull(e.getOrganization()))
											.withValue(Organization.TITLE,
													returnStringOrNull(e.getJob()))
											.withValue(
													Organization.TYPE,
													Organization.TYPE_CUSTOM)
											.build());
						}
					}
				}

				// The note row is added even for an empty note, which is stored as null.
				if (card.getNote() != null)
				{
					operationList.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									(int) rawContactID)
							.withValue(Data.MIMETYPE,
									"vnd.android.cursor.item/note")
							.withValue(Note.NOTE,
									returnStringOrNull(card.getNote())).build());
				}
				if (card.getAddresses() != null && card.getAddresses().size() > 0)
				{
					for (AddressClass e : card.getAddresses())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												(int) rawContactID)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/postal-address_v2")
										.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
												returnStringOrNull(e.getDirExt()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
												returnStringOrNull(e.getApCorreos()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
												returnStringOrNull(e.getCp()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.CITY,
												returnStringOrNull(e.getLoc()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
												returnStringOrNull(e.getCountry()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.REGION,
												returnStringOrNull(e.getRegion()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.STREET,
												returnStringOrNull(e.getDir()))
										.withValue(
												StructuredPostal.TYPE,
												returnStringOrNull(e.getType()))
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
												returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)) ? "" : e.getLabel()))
										.build());
					}
				}
				if (card.getUrls() != null && card.getUrls().size() > 0)
				{
					for (UrlClass e : card.getUrls())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												(int) rawContactID)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/website")
										.withValue(
												ContactsContract.CommonDataKinds.Website.URL,
												(returnStringOrNull(e.getValue())))
										.withValue(
												ContactsContract.CommonDataKinds.Website.TYPE,
												returnStringOrNull(e.toTypeAndroid()))
										.withValue(
												ContactsContract.CommonDataKinds.Website.LABEL,
												returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)) ? "" : e.getLabel()))
										.build());
					}
				}
				if (card.getOthers() != null && card.getOthers().size() > 0)
				{
					for (OtherClass e : card.getOthers())
					{
						operationList.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValue(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
										(int) rawContactID)
								.withValue(Data.MIMETYPE,
										"vnd.android.cursor.item/im")
								.withValue(Im.DATA,
										returnStringOrNull(e.getValue()))
								.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
										returnStringOrNull(e.toTypeAndroid()))
								.withValue(
										ContactsContract.CommonDataKinds.Im.LABEL,
										returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)) ? "" : e.getLabel()))
								.build());
					}
				}
				if (card.getRelations() != null && card.getRelations().size() > 0)
				{
					for (RelationClass e : card.getRelations())
					{
						operationList
								.add(ContentProviderOperation
										.newInsert(Data.CONTENT_URI)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
												(int) rawContactID)
										.withValue(
												Data.MIMETYPE,
												"vnd.android.cursor.item/relation")
										.withValue(
												ContactsContract.CommonDataKinds.Relation.NAME,
												returnStringOrNull(e.getValue()))
										.withValue(
												ContactsContract.CommonDataKinds.Relation.TYPE,
												returnStringOrNull(e.toTypeAndroid()))
										.withValue(
												ContactsContract.CommonDataKinds.Relation.LABEL,
												returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM)) ? "" : e.getLabel()))
										.build());
					}
				}
			}
			else
			{
				Log.d(TAG,
						"El contacto ya esta en otra cuenta valida, escribiendo solo nombres en contacto kylook.");
			}

			String displayName = "";
			String firstName = "";
			String prefixName = "";
			String lastName = "";
			String sufixName = "";
			String middleName = "";

			if (card.getDisplayName() != null)
			{
				displayName = card.getDisplayName();
			}

			if (card.getName() != null)
			{
				firstName = card.getName().trim();
			}

			if (card.getPrefix() != null)
			{
				prefixName = card.getPrefix().trim();
			}

			if (card.getFamilyName() != null)
			{
				lastName = card.getFamilyName().trim();
			}

			if (card.getSufix() != null)
			{
				sufixName = card.getSufix().trim();
			}
			if (card.getSecondName() != null)
			{
				middleName = card.getSecondName().trim();
			}

			// The name row is updated by raw contact id and name mime type, not inserted. An
			// update whose selection matches no row changes nothing.
			operationList
					.add(ContentProviderOperation
							.newUpdate(Data.CONTENT_URI)
							.withSelection(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
											+ " = ? AND " + Data.MIMETYPE + " = ?",
									new String[] { String.valueOf(rawContactID),
											"vnd.android.cursor.item/name" })
							.withValue(StructuredName.DISPLAY_NAME, displayName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									firstName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.PREFIX,
									prefixName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									lastName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
									sufixName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
									middleName).build());

			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);

			// VERSION is read back after the batch and saved, so the version compare in the
			// six-argument updateContact sees this write as already known.
			Cursor cursorRaw2 = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts._ID + " =?",
					new String[]{String.valueOf(card.getIdRawContact())}, null);
			if (cursorRaw2.moveToNext())
			{
				card.setContactVersion(cursorRaw2.getString(cursorRaw2
						.getColumnIndex(ContactsContract.RawContacts.VERSION)));
			}
			if (cursorRaw2 != null)
			{
				cursorRaw2.close();
			}
			try
			{
				Globals.getDbManager(context).saveContactVersion(card.getId(), Integer.parseInt(card.getContactVersion()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Updates only the structured-name row of the secondary raw contact
	 * accountInfo.getAccountIdContact(), trimming the name parts the same way the other writers
	 * do. There is no logout check, and provider exceptions reach the caller.
	 */
	synchronized public static void updateNamesSecondaryAccount(Context context, LxCard card,
			InfoAccount accountInfo, List<RemoveClass> removes)
			throws OperationApplicationException, RemoteException
	{
		ContentResolver cr;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		cr = context.getContentResolver();

		String displayName = "";
		String firstName = "";
		String prefixName = "";
		String lastName = "";
		String sufixName = "";
		String middleName = "";

		if (card.getDisplayName() != null)
		{
			displayName = card.getDisplayName();
		}

		if (card.getName() != null)
		{
			firstName = card.getName().trim();
		}

		if (card.getPrefix() != null)
		{
			prefixName = card.getPrefix().trim();
		}

		if (card.getFamilyName() != null)
		{
			lastName = card.getFamilyName().trim();
		}

		if (card.getSufix() != null)
		{
			sufixName = card.getSufix().trim();
		}
		if (card.getSecondName() != null)
		{
			middleName = card.getSecondName().trim();
		}

		operationList
				.add(ContentProviderOperation
						.newUpdate(Data.CONTENT_URI)
						.withSelection(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
										+ " = ? AND " + Data.MIMETYPE + " = ?",
								new String[] {
										String.valueOf(accountInfo.getAccountIdContact()),
										"vnd.android.cursor.item/name" })
						.withValue(StructuredName.DISPLAY_NAME, displayName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
								firstName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.PREFIX,
								prefixName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
								lastName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
								sufixName)
						.withValue(
								ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
								middleName).build());

		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
				operationList);

	}

	/**
	 * Rewrites a secondary raw contact with the card's data, in the same two-batch way
	 * replaceContactItems uses for the mirror. When that raw contact is gone, its extra-account
	 * record is removed from the local DB instead. Any exception is printed and ends the method,
	 * and whatever batch already ran stays applied.
	 */
	synchronized public static void updateContactSecondaryAccount(Context context, LxCard card,
			InfoAccount accountInfo, List<RemoveClass> removes)
	{
		ContentResolver cr;
		int rawContactID;

		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

		if (Globals.isLogout)
		{
			return;
		}

		try
		{
			cr = context.getContentResolver();

			Cursor cursorRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts._ID + " =?",
					new String[] { String.valueOf(accountInfo.getAccountIdContact()) }, null);

			// A null cursor or a missing row leads to the cleanup branch, which returns without
			// touching the provider.
			if(cursorRaw != null && cursorRaw.moveToNext()){
				rawContactID = cursorRaw.getInt(cursorRaw
						.getColumnIndex(ContactsContract.RawContacts._ID));
			}else
			{
				// contacto eliminado que falta, limpiando BD
				Globals.getDbManager(context).deleteContactExtraAccount(card,
						accountInfo);

				if (cursorRaw != null)
				{
					cursorRaw.close();
				}
				return;
			}

			if (cursorRaw != null)
			{
				cursorRaw.close();
			}


			operationList = new ArrayList<>();

			// Old data items are removed in a batch of their own before the new rows are built.
			operationList.add(ContactOperations
					.deleteAllItemsForRemove(cr, rawContactID));

			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);

			operationList = new ArrayList<>();

			// The photo is written only when the card has an image and marks it as changed, here
			// at size 96. A card without an image has its photo deleted. A failure while loading
			// or compressing the picture is logged, and the rewrite goes on.
			if (card.isHasImage())
			{
				if (card.isImageChanged())
				{
					try
					{
						Bitmap image = StorageHelper
								.getPicture(context, "contact" + Integer.toString(card.getId()),
										96, StorageHelper.MODE.INTERNAL);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						image.compress(CompressFormat.PNG, 100, stream);
						byte[] photo = stream.toByteArray();
						for (ContentProviderOperation o : ContactOperations
								.addOrUpdatePhoto(cr, rawContactID,
										photo))
						{
							operationList.add(o);
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "ERROR ESTABLECIENDO FOTO", e);
					}
				}
			}
			else
			{
				ContentProviderOperation o = ContactOperations.deletePhoto(cr,
						rawContactID);
				if (o != null)
				{
					operationList.add(o);
				}
			}

			accountInfo.getAccountType();

			// A birthday that converts to an empty date is skipped.
			if (card.getBday() != null)
			{
				String bd = Utils.toTimestamp(card.getBday());

				if (!bd.isEmpty())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/contact_event")
									.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,bd)
									.withValue(
											ContactsContract.CommonDataKinds.Event.TYPE,
											ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
									.build());
				}
			}
			// An event date that converts to empty is skipped. A non-numeric, non-empty type
			// throws NumberFormatException, which the outer catch turns into the end of the method
			// before the insert batch runs.
			if (card.getEvents() != null && card.getEvents().size() > 0)
			{
				for (EventClass e : card.getEvents())
				{
					String date = Utils.toTimestamp(e.getValue());
					if(!date.isEmpty()) {
						operationList.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI).withValue(
										ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
								.withValue(Data.MIMETYPE,
										"vnd.android.cursor.item/contact_event")
								.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, date)
								.withValue(ContactsContract.CommonDataKinds.Event.TYPE, returnStringOrNull(e.toTypeAndroid()))
								.withValue(
										ContactsContract.CommonDataKinds.Event.LABEL,
										returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)) ? "" : e.getLabel())
								)
								.build());
					}
				}
			}
			// From here on, entries are written without value checks and blank fields become null;
			// only the note below is tested for emptiness.
			if (card.getPhones() != null && card.getPhones().size() > 0)
			{

				for (PhoneClass p : card.getPhones())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(Data.MIMETYPE,
											"vnd.android.cursor.item/phone_v2")
									.withValue(Phone.NUMBER,
											returnStringOrNull(p.getValue()))
									.withValue(Phone.TYPE,
											returnStringOrNull( p.toTypeAndroid()))
									.withValue(
											Data.DATA3,
											returnStringOrNull((!p.toTypeAndroid().isEmpty() && !Integer.valueOf(p.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) ? "" : p.getLabel()))
									.build());
				}
			}
			if (card.getEmails() != null && card.getEmails().size() > 0)

			{

				for (EmailClass e : card.getEmails())
				{
					operationList.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									rawContactID)
							.withValue(Data.MIMETYPE,
									"vnd.android.cursor.item/email_v2")
							.withValue(ContactsContract.CommonDataKinds.Email.DATA,
									returnStringOrNull(e.getValue()))
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
									returnStringOrNull(e.toTypeAndroid()))
							.withValue(
									Data.DATA3,
									returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer
											.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)) ? "" : e.getLabel()))
							.build());
				}
			}

			if (card.getOrgs() != null && card.getOrgs().size() > 0)
			{
				for (OrgClass e : card.getOrgs())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/organization")
									.withValue(Organization.COMPANY,
											returnStringOrNull(e.getOrganization()))
									.withValue(Organization.TITLE,
											returnStringOrNull(e.getJob()))
									.withValue(
											Organization.TYPE,
											Organization.TYPE_CUSTOM)
									.build());
				}
			}

			if (card.getNote() != null && !card.getNote().equals(""))
			{
				operationList.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValue(
								ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
								rawContactID)
						.withValue(Data.MIMETYPE,
								"vnd.android.cursor.item/note")
						.withValue(Note.NOTE, returnStringOrNull(card.getNote()))
						.build());
			}
			if (card.getAddresses() != null && card.getAddresses().size() > 0)
			{
				for (AddressClass e : card.getAddresses())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/postal-address_v2")
									.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
											returnStringOrNull(e.getDirExt()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
											returnStringOrNull(e.getApCorreos()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
											returnStringOrNull(e.getCp()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.CITY,
											returnStringOrNull(e.getLoc()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
											returnStringOrNull(e.getCountry()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.REGION,
											returnStringOrNull(e.getRegion()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.STREET,
											returnStringOrNull(e.getDir()))
									.withValue(
											StructuredPostal.TYPE,
											returnStringOrNull(e.getType()))
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
											returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM)) ? "" : e.getLabel()))
									.build());
				}
			}
			if (card.getUrls() != null && card.getUrls().size() > 0)
			{
				for (UrlClass e : card.getUrls())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/website")
									.withValue(
											ContactsContract.CommonDataKinds.Website.URL,
											(returnStringOrNull(e.getValue())))
									.withValue(
											ContactsContract.CommonDataKinds.Website.TYPE,
											returnStringOrNull(e.toTypeAndroid()))
									.withValue(
											ContactsContract.CommonDataKinds.Website.LABEL,
											returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)) ? "" : e.getLabel()))
									.build());
				}
			}
			if (card.getOthers() != null)
			{
				for (OtherClass e : card.getOthers())
				{
					operationList.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									rawContactID)
							.withValue(Data.MIMETYPE,
									"vnd.android.cursor.item/im")
							.withValue(Im.DATA,
									returnStringOrNull(e.getValue()))
							.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
									returnStringOrNull(e.toTypeAndroid()))
							.withValue(
									ContactsContract.CommonDataKinds.Im.LABEL,
									returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)) ? "" : e.getLabel()))
							.build());
				}
			}
			if (card.getRelations() != null && card.getRelations().size() > 0)
			{
				for (RelationClass e : card.getRelations())
				{
					operationList
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValue(
											ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
											rawContactID)
									.withValue(
											Data.MIMETYPE,
											"vnd.android.cursor.item/relation")
									.withValue(
											ContactsContract.CommonDataKinds.Relation.NAME,
											returnStringOrNull(e.getValue()))
									.withValue(
											ContactsContract.CommonDataKinds.Relation.TYPE,
											returnStringOrNull(e.toTypeAndroid()))
									.withValue(
											ContactsContract.CommonDataKinds.Relation.LABEL,
											returnStringOrNull((!e.toTypeAndroid().isEmpty() && !Integer.valueOf(e.toTypeAndroid()).equals(ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM)) ? "" : e.getLabel()))
									.build());
				}
			}

			// ESTABLECER DISPLAY, FIRST, LAST, MIDDLE NAMES SECUNDARIOS

			String displayName = "";
			String firstName = "";
			String prefixName = "";
			String lastName = "";
			String sufixName = "";
			String middleName = "";

			if (card.getDisplayName() != null)
			{
				displayName = card.getDisplayName();
			}

			if (card.getName() != null)
			{
				firstName = card.getName().trim();
			}

			if (card.getPrefix() != null)
			{
				prefixName = card.getPrefix().trim();
			}

			if (card.getFamilyName() != null)
			{
				lastName = card.getFamilyName().trim();
			}

			if (card.getSufix() != null)
			{
				sufixName = card.getSufix().trim();
			}
			if (card.getSecondName() != null)
			{
				middleName = card.getSecondName().trim();
			}

			// The name row is updated in place, as in replaceContactItems.
			operationList
					.add(ContentProviderOperation
							.newUpdate(Data.CONTENT_URI)
							.withSelection(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
											+ " = ? AND " + Data.MIMETYPE + " = ?",
									new String[] { String.valueOf(rawContactID),
											"vnd.android.cursor.item/name" })
							.withValue(StructuredName.DISPLAY_NAME, displayName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									firstName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.PREFIX,
									prefixName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									lastName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
									sufixName)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
									middleName).build());

			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					operationList);

			// The new VERSION is stored for this account through setAccountContactVersion, which
			// is the value the accountInfo branch of the version check in updateContact compares
			// against.
			Cursor cursorRaw2 = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
					ContactsContract.RawContacts._ID + " =?",
					new String[] { String.valueOf(accountInfo.getAccountIdContact()) }, null);
			if (cursorRaw2 != null && cursorRaw2.moveToNext())
			{
				card.setAccountContactVersion(context, Integer.parseInt(
						cursorRaw2.getString(cursorRaw2.getColumnIndex(ContactsContract.RawContacts.VERSION)))
						, accountInfo);
			}
			if (cursorRaw2 != null)
			{
				cursorRaw2.close();
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Trims the value and turns null, empty or blank input into null, so provider columns get null
	 * rather than empty strings. For example, "  Ana " gives "Ana" and "   " gives null.
	 */
	public static String returnStringOrNull(String cadena)
	{
		if (cadena == null)
		{
			return null;
		}
		else
		{
			if (!TextUtils.isEmpty(cadena.trim()))
			{
				return cadena.trim();
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Deletes the raw contact with the given id through RawContacts.CONTENT_URI; nothing happens
	 * while logging out.
	 */
	synchronized public static void deleteContactMainContact(Context context, int klookRawId) throws RemoteException, OperationApplicationException
	{

		if(Globals.isLogout)
		{
			return;
		}

		ContentResolver cr = context.getContentResolver();

		Log.d(TAG, "eliminado contacto agenda.");
		cr.delete(ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts._ID + " =?",
				new String[] { String.valueOf(klookRawId) });

	}

	// SE ELIMINA EL CONTACTO DE LAS CUENTAS SECUNDARIAS
    synchronized public static void deleteContactSecondariesContacts(Context context,
			List<InfoAccount> lstAccounts)
    {
        // Deletes the secondary raw contacts that pass the same condition the update paths use.
        // masterAccounts is read as it was cached, not refreshed, so while it is null every sync
        // account counts as master.
        if (Globals.isLogout)
        {
            return;
        }

        ContentResolver cr = context.getContentResolver();

        Log.d(TAG, "eliminado contacto agenda.");

        for (InfoAccount a : lstAccounts)
        {
                if ((!isSyncAccount(a) &&
                        isValidAccount(a.getAccountName(), a.getAccountType(), context)) || (
                        isSyncAccount(a) && (
                                masterAccounts == null || checkImMaster(masterAccounts, a)))
                        )
                {
                    cr.delete(ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts._ID + " =?",
                            new String[]{String.valueOf(a.getAccountIdContact())});
                }

        }
    }



	/**
	 * Deletes every secondary raw contact whose account type passes isValidAccount, with no master
	 * check, so sync accounts flagged "0" are deleted as well.
	 */
	synchronized public static void deleteContactSecondariesContactsAll(Context context,
			List<InfoAccount> lstAccounts) throws RemoteException, OperationApplicationException
	{
		if (Globals.isLogout)
		{
			return;
		}

		ContentResolver cr = context.getContentResolver();

		Log.d(TAG, "eliminado contacto agenda.");

		for (InfoAccount a : lstAccounts)
		{
			if (ContactsManager.isValidAccount(a.getAccountName(),
					a.getAccountType(), context))
			{

				cr.delete(ContactsContract.RawContacts.CONTENT_URI,
						ContactsContract.RawContacts._ID + " =?",
						new String[] { String.valueOf(a.getAccountIdContact()) });

			}
		}
	}


	/**
	 * Single-insert counterpart of makeVisible: visible becomes UNGROUPED_VISIBLE 1, otherwise 0.
	 */
	public static void setAccountContactsVisibility(Context context, Account account, boolean visible)
	{

		ContentValues values = new ContentValues();
		values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
		values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE,
				visible ? 1 : 0);
		context.getContentResolver().insert(
				ContactsContract.Settings.CONTENT_URI, values);

	}

	/**
	 * Reconciles the phone book with the local records in three passes. New raw contacts are
	 * imported, mirrored and queued as server inserts. Cards whose data changed are sent as
	 * updates. Cards whose raw contacts vanished are deleted or unlinked. It runs only when logged
	 * in, and a stored account that AccountManager no longer lists wipes the app through
	 * reiniciarApp. Globals.isInSync stays true for the whole run.
	 */
	synchronized public static void syncFromAgendaV2(Context context, XMPPService xmppService) throws DeletedAccountException
	{

		if(!PreferencesHelper.isLogged(context))
		{
			return;
		}
		Globals.isInSync = true;
		Cursor cursorRaw = null;
		String accountName;
		String accountType;
		try {

			// A fresh request list is created for each run, and the queue methods append to it.
			pendingRequests = new ArrayList<>();
			List<LxCard> syncContacts = new ArrayList<>();
			// Nulling the cache makes getMasterAccounts fetch the list from the server below
			// instead of returning the old one.
			masterAccounts = null;
			Log.d(TAG, "Sincronizando con la agenda del telefono.");

			accountName = PreferencesHelper.getAccountName(context);
			accountType = PreferencesHelper.getAccountType(context);

			if (accountName != null && accountType != null) {
				if (!isAliveAccount(context, accountName, accountType)) {
					reiniciarApp(context);
					throw new DeletedAccountException();
				}
			}

			ContentResolver cr = context.getContentResolver();
			String[] FIELDS_RAW = new String[]{
					ContactsContract.RawContacts.CONTACT_ID,
					ContactsContract.RawContacts._ID,
					ContactsContract.RawContacts.VERSION,
					ContactsContract.RawContacts.ACCOUNT_TYPE,
					ContactsContract.RawContacts.ACCOUNT_NAME,
					ContactsContract.RawContacts.SOURCE_ID
			};

			String selcionLocalAccounts = "";

			// localSelection is read once per run and used both in the query and in the third
			// pass.
			String localSelection = ContactsManager
					.getLocalSelection(context);

			masterAccounts = getMasterAccounts(context);

			// accounts not marked as master are excluded from the query
			for (JsonAccountResponse j : masterAccounts) {
				// For example, accounts a and b flagged "0" give account_name<> 'a' AND
				// account_name<> 'b'; sqlEscapeString adds the quotes and escapes them.
				if ("0".equals(j.flag)) {
					if (selcionLocalAccounts.isEmpty()) {
						selcionLocalAccounts = "account_name<> " + DatabaseUtils.sqlEscapeString(String.valueOf(j.account));
					} else {
						selcionLocalAccounts += " AND account_name<> " + DatabaseUtils.sqlEscapeString(String.valueOf(j.account));
					}
				}
			}

			// Selects raw contacts of the sync types, the detected local type, the literal 'local
			// phone account' and null types. Types containing "sim" are dropped by the LIKE
			// argument, where ifnull lets a null type pass, and rows marked deleted are dropped
			// too.
			String selection = "(account_type='" + GOOGLE_ACCOUNT_TYPE + "' OR account_type='"
					+ YAHOO_ACCOUNT_TYPE + "' OR account_type='" + localSelection
					+ "' OR account_type='local phone account' OR account_type='null' OR account_type= NULL OR account_type IS NULL) " +
					"AND" +
					" ifnull(account_type, '') NOT LIKE ?" +
					" AND deleted <> 1";

			if (!selcionLocalAccounts.isEmpty()) {
				selection += " AND (" + selcionLocalAccounts + ")";
			}

			cursorRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, FIELDS_RAW, selection,
					new String[]{"%sim%"}, null);
			try {
				if (cursorRaw != null) {

				// Rows are read until moveToNext fails. If a logout starts during the run, the
				// cursor is closed and the method returns without flushing pendingRequests.
				while (true) {
					if (cursorRaw.moveToNext()) {
						if (!Globals.isLogout) {
							String ACCOUNT_TYPE = cursorRaw.getString(cursorRaw
									.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
							String RAW_CONTACT_ID = cursorRaw.getString(cursorRaw
									.getColumnIndex(ContactsContract.RawContacts._ID));
							int CONTACT_ID = cursorRaw.getInt(cursorRaw
									.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

							Account accountToCheck = null;

							// A row with no real account type is checked as the pair ("null",
							// "null"), which isValidAccount accepts.
							if (ACCOUNT_TYPE != null && !ACCOUNT_TYPE.equalsIgnoreCase("null")
									&& !ACCOUNT_TYPE.isEmpty()) {
								String ACCOUNT_NAME = cursorRaw
										.getString(cursorRaw
												.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
								accountToCheck = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
								Log.d(TAG, "contact_id=" + CONTACT_ID
										+ ",raw_id=" + RAW_CONTACT_ID + ", ACCOUNT_TYPE="
										+ ACCOUNT_TYPE);
							} else {
								Log.d(TAG, "contact_id=" + CONTACT_ID + ",raw_id="
										+ RAW_CONTACT_ID);
								accountToCheck = new Account("null", "null");
							}

							boolean isNew = true;

							// 1º Comprobar si existe
							if (isValidAccount(accountToCheck.name, accountToCheck.type, context)) {
								// A row already linked in the local DB by raw id and contact id is
								// not new and is skipped here, since the third pass handles
								// changes to it. If its account data changed while the cache is
								// null, the master list is fetched again.
								try {
									if (RAW_CONTACT_ID != null) {
										int rawId = Integer.parseInt(RAW_CONTACT_ID);
										if (Globals
												.getDbManager(context)
												.existContactWithRawContactId(
														rawId,
														CONTACT_ID,
														accountToCheck, context)) {
											if (masterAccounts == null
													&& Globals
													.getDbManager(context)
													.hasGoogleYahooAccountModified(
															rawId,
															Integer.parseInt(cursorRaw.getString(cursorRaw
																	.getColumnIndex(ContactsContract.RawContacts.VERSION))))) {
												masterAccounts = getMasterAccounts(context);
											}
											isNew = false;
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "ERROR LECTURA ALTAS: ", e);
								}
							} else {
								// Rows in accounts that isValidAccount rejects are never imported.
								isNew = false;
								Log.d(TAG, "OMITIENDO CONTACTO EN CUENTA NO VALIDA: tipo="+accountToCheck.type+", nombre="+accountToCheck.name);
							}

							if (!isNew) {
								continue;
							}

							Boolean esperado = false;

							// 2º Comprobar si estamos en GOOGLE: esperar a vincular
							if (accountToCheck.type.equals(GOOGLE_ACCOUNT_TYPE)) {
								// For GOOGLE_ACCOUNT_TYPE rows, ContactOperations.isUnassigned
								// decides whether the row is left for a later run.
								esperado = ContactOperations.isUnassigned(cr,
										CONTACT_ID);
							}

							// si esta esperando a vincularse se pasa al siguiente
							if (esperado) {
								continue;
							}

							Log.d(TAG, "TEST" + accountToCheck.name);

							LxCard lxCard = new LxCard();
							RAW_CONTACT_ID = cursorRaw
									.getString(cursorRaw
											.getColumnIndex(ContactsContract.RawContacts._ID));

							// 3º Comprobar si tiene id de kylook
							if (!ContactOperations.isSynced(accountToCheck.type,
									RAW_CONTACT_ID, cr)) {
								continue;
							}

							int RAW_CONTACT_VERSION = cursorRaw
									.getInt(cursorRaw
											.getColumnIndex(ContactsContract.RawContacts.VERSION));

							// An existing local record for the same aggregate contact decides
							// between importing a new card and merging this row into that card.
							InfoAccount info = Globals
									.getDbManager(context)
									.existContactWithContactId(CONTACT_ID, context);

							boolean isMod = true;
							Bitmap image;

							if (info == null) {

								// A row of the custom type fills the card's main raw-contact id
								// and version. Any other row becomes the card's primary secondary
								// account, counted as one account.
								if (!accountToCheck.type
										.equals(ContactsManager.KYLOOK_ACCOUNT_TYPE)) {
									lxCard.setAccountContactVersion(RAW_CONTACT_VERSION);
									lxCard.setAccountRawId(Integer.parseInt(RAW_CONTACT_ID));
								} else {
									lxCard.setContactVersion(String
											.valueOf(RAW_CONTACT_VERSION));
									lxCard.setIdRawContact(Integer
											.parseInt(RAW_CONTACT_ID));
								}

								ContactOperations
										.getContactStructuredName(cr,
												RAW_CONTACT_ID, lxCard);
								lxCard.setBday(ContactOperations.getBirthday(cr,
										RAW_CONTACT_ID));
								lxCard.setPhones(ContactOperations
										.getPhoneNumbers(cr, RAW_CONTACT_ID));
								lxCard.setEmails(ContactOperations
										.getEmailAddresses(cr,
												RAW_CONTACT_ID));
								// Only the first note is kept; with no note the field is set to ""
								// rather than left null.
								List<String> notas = ContactOperations
										.getContactNotes(cr,
												RAW_CONTACT_ID);
								if (notas.size() > 0) {
									lxCard.setNote(notas.get(0));
								} else {
									lxCard.setNote("");
								}
								lxCard.setAddresses(ContactOperations
										.getContactAddresses(cr,
												RAW_CONTACT_ID));
								lxCard.setUrls(ContactOperations
										.getWebsites(cr, RAW_CONTACT_ID));
								lxCard.setOthers(ContactOperations
										.getIM(cr, RAW_CONTACT_ID));
								lxCard.setOrgs(ContactOperations
										.getContactOrg(cr, RAW_CONTACT_ID));
								lxCard.setEvents(ContactOperations
										.getEvent(cr, RAW_CONTACT_ID));
								lxCard.setRelations(ContactOperations
										.getRelation(cr, RAW_CONTACT_ID));
								// The photo only sets hasImage here. The bitmap is saved after
								// addOrUpdateContact, whose card id names the picture file.
								image = ContactOperations.getPhoto(
										cr, RAW_CONTACT_ID);
								if (image != null) {
									lxCard.setHasImage(true);
								}
								if (accountToCheck != null && !accountToCheck.type.equals(ContactsManager.KYLOOK_ACCOUNT_TYPE))
								{
									lxCard.setAccountName(accountToCheck.name);
									lxCard.setAccountType(accountToCheck.type);
									lxCard.setNumberAccounts(1);
								}
							} else {
								isMod = false;
								// The row is read together with its secondary accounts and merged
								// into the stored card without repeated entries. A photo on the
								// row always counts as a change; otherwise the XML of the two
								// cards decides.
								ContactOperations.getAllContact(cr, RAW_CONTACT_ID, lxCard, true); // contiene las cuentas secundarias
								// The stored card is found through the DB position of
								// info.getAccountIdContact().
								Integer pos = Globals.getDbManager(context).getContactPos(Integer.parseInt(String.valueOf(info.getAccountIdContact())));
								LxCard currentCard = Globals.getDbManager(context).getContact(pos);
								lxCard = currentCard.mergeWithoutRepetitions(lxCard,false);
								image = ContactOperations.getPhoto(cr, RAW_CONTACT_ID);
								if(image != null)
								{
									lxCard.setHasImage(true);
									lxCard.setImageChanged(true);
									isMod = true;
								}
                                if(!isMod) {
                                    String xml = lxCard.toXML(context, false);
                                    if (!xml.equals(currentCard.toXML(context, false))) {
                                        isMod = true;
                                    }
                                }
								if (!accountToCheck.type.equals(ContactsManager.KYLOOK_ACCOUNT_TYPE))
								{

									boolean add = false;
									// The row becomes the card's primary account when the stored
									// card has no accounts yet, or when its primary already points
									// at this raw id, name and type.
									if (currentCard.getNumberAccounts() == 0 ||
											(lxCard.getAccountRawId() == Integer
													.valueOf(RAW_CONTACT_ID)
													&& lxCard.getAccountName().equals(
													accountToCheck.name) && lxCard
													.getAccountType().equals(
													accountToCheck.type)))
									{
										add = true;
										lxCard.setAccountName(accountToCheck.name);
										lxCard.setAccountType(accountToCheck.type);
										lxCard.setAccountRawId(Integer.parseInt(RAW_CONTACT_ID));
										lxCard.setAccountContactVersion(RAW_CONTACT_VERSION);
									}
									List<InfoAccount> cuentas = lxCard.getAccounts(context);
									int k = cuentas.size();
									// Stale extra-account records for this row are dropped: for
									// YAHOO_ACCOUNT_TYPE any record with the same account name and
									// type, for other types only one that also has the same raw
									// id. The primary account is spared when it was just set.
									for (InfoAccount a: cuentas)
									{
										if (!add ||
											a.getAccountIdContact() != lxCard.getAccountRawId())
										{
											if (accountToCheck.type
													.equals(ContactsManager.YAHOO_ACCOUNT_TYPE))
											{
												if (a.getAccountName().equals(
														accountToCheck.name)
														&& a.getAccountType().equals(
														accountToCheck.type))
												{
													Globals.getDbManager(context)
															.deleteContactExtraAccount(lxCard, a);
												}
											}
											else
											{
												if (a.getAccountIdContact() == Integer
														.valueOf(RAW_CONTACT_ID)
														&& (a.getAccountName()
																.equals(accountToCheck.name) && a
																.getAccountType()
																.equals(accountToCheck.type)))
												{
													Globals.getDbManager(context)
															.deleteContactExtraAccount(lxCard,
																	a);
												}
											}
										}
									}
									// The count is the remaining extra accounts plus one, for
									// either the primary or the newly stored extra record. A
									// record that addContactExtraAccount refuses adds nothing; for
									// example, two remaining records and a refused new one give 2.
									k = lxCard.getAccounts(context).size();
									if (!add)
									{
										InfoAccount info1 = new InfoAccount(
												accountToCheck.name,accountToCheck.type, Integer.parseInt(RAW_CONTACT_ID), RAW_CONTACT_VERSION);
										if(Globals.getDbManager(context).addContactExtraAccount(lxCard, info1))
										{
											k += 1;
										}
									} else
									{
										k += 1;
									}
									lxCard.setNumberAccounts(k);
									// Keeps the app's mirror and this row together in one
									// aggregate contact.
									aggregateContacts(context, lxCard.getIdRawContact(), Integer.parseInt(RAW_CONTACT_ID));
								}
							}
							try {
								// If saving the card fails, the whole sync returns at once. The
								// finally blocks close the cursor and reset isInSync, but requests
								// already in pendingRequests are not sent in this run.
								Globals.getDbManager(context)
										.addOrUpdateContact(
												lxCard);
								// The picture is saved for new cards and for merged cards whose
								// image was marked as changed.
								if ((info == null || lxCard.isImageChanged()) && image != null) {
									StorageHelper
											.savePicture(
													context,
													"contact"
															+ Integer.toString(lxCard.getId()),
													image,
													StorageHelper.MODE.INTERNAL);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								Log.e("KCODE", ex.getMessage());
								return;
							}
							// A new card from another account gets its own mirrored raw contact
							// through addContact and is aggregated with the source row. It is
							// queued as a server insert even when addContact returned -1, and
							// queued inserts go out in batches of 40.
							if (info == null) {
								if (accountToCheck == null
										|| !accountToCheck.type
												.equals(ContactsManager.KYLOOK_ACCOUNT_TYPE)) {
									try {
										addContact(context, lxCard, false);
										aggregateContacts(context, lxCard.getIdRawContact(), Integer.valueOf(RAW_CONTACT_ID));
									} catch (DeletedAccountException e) {
										e.printStackTrace();
									}
								}
								queueInsertContact(context, lxCard, xmppService);
								if(pendingRequests.size() == 40)
								{
									xmppService.services.addBatchOperation(pendingRequests);
									pendingRequests.clear();
								}

							} else {
								// A merged card is pushed back to the provider, and it is
								// collected for a server update only when it changed.
								updateContact(context, lxCard, null);
								if (isMod) {
									syncContacts.add(lxCard);
								}
							}
						}else
						{
							if (cursorRaw != null)
							{
								cursorRaw.close();
							}
							return;
						}
					}else
					{
						break;
					}
				}

				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR", e);
			} finally {
				if (cursorRaw != null) {
					cursorRaw.close();
				}
			}

			// Leftover inserts: two or more go out as one batch, while a single one is sent
			// through altaContacto with pendingCard, the card queueInsertContact stored with it.
			if(pendingRequests.size() > 1)
			{
				xmppService.services.addBatchOperation(pendingRequests);
			}else if(pendingRequests.size() ==1 )
			{
				xmppService.services.altaContacto(pendingCard);
			}

			pendingRequests.clear();

			if (syncContacts.size() > 0) {
				// The second pass builds one update request per changed card through
				// buildUpdateRequest. A card that ends without a request has already been put on
				// the message queue by that method.
				pendingOperation = 3;

				List<String> peticiones = new ArrayList<>();
				for (LxCard l : syncContacts) {
					int i = 0;
					String peticion = null;
					while (peticion == null && i < 5 && (i == 0 || xmppService.services.isConnected())) {
						if (i > 0) {
							try {
								// Backoff before each retry. For i = 1, 2, 3 and 4 the sleeps are
								// 1, 4, 9 and 16 seconds, so each card gets at most five attempts
								// and 30 seconds of waiting. buildUpdateRequest returns null when
								// offline or when idWeb is "0", and the loop retries only while connected.
								Thread.sleep(i * i * 1000);
							} catch (InterruptedException ex) {
								Logger.getLogger(ContactsManager.class.getName()).log(Level.SEVERE, null, ex);
							}

						}
						// An idWeb of "0" is reloaded from the DB before each attempt, because
						// buildUpdateRequest only builds a request for a card whose idWeb is not
						// "0".
						if(l.getIdWeb().equals("0"))
						{
							l.setIdWeb(Globals.getDbManager(context).getContact(l.getId()).getIdWeb());
						}
						peticion = buildUpdateRequest(context, l, l.isImageChanged(), xmppService);
						i++;
					}
					if (peticion != null) {
						peticiones.add(peticion);
					}
				}
				// The batch is sent even when every card went to the message queue and the list is
				// empty.
				xmppService.services.addBatchOperation(peticiones);
				peticiones.clear();

				syncContacts.clear();
			}

			// Third pass: each card from getMyContacts(true) is checked against its mirrored raw
			// contact, ignoring rows marked deleted.
			List<LxCard> myAccounts = Globals.getDbManager(context).getMyContacts(true);
			Account[] accounts = ContactsManager.getAllAccounts(context);

			masterAccounts = getMasterAccounts(context);

			for (LxCard w : myAccounts) {
				if(!Globals.isLogout)
				{
					String[]
							ID = {String.valueOf(w.getIdRawContact())};

					cursorRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
							ContactsContract.RawContacts._ID + "=? AND " + ContactsContract.RawContacts.DELETED + " <>" + "1", ID, null);

					if (cursorRaw != null) {
						try {
							// A missing mirror deletes the card locally and queues a server
							// delete. With a null accountInfo, updateContact only records a
							// changed VERSION and returns false, so the secondaries are inspected
							// whether or not the card has a primary account.
							if (cursorRaw.getCount() == 0) {
								w.deleteLocal(context);
								queueDeleteContact(context, w, xmppService);
							} else if (w.getAccountType().isEmpty()
									|| !updateContact(context, xmppService, cr, cursorRaw, w, null)) {
								List<InfoAccount> secondary = w.getAccounts(context);

								for (InfoAccount ac : secondary) {

									String[]
											ID2 = {String.valueOf(ac.getAccountIdContact())};

									Cursor cursorRaw2 = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
											ContactsContract.RawContacts._ID + "=? AND " + ContactsContract.RawContacts.DELETED + " <>" + "1", ID2, null);

									if (cursorRaw2 != null) {
										try {
											// A vanished secondary counts as deleted by the user
											// when its account looks local (type "null", the local
											// selection, or containing "phone" or "local") or
											// still exists on the device. Then the whole card is
											// deleted locally and on the server. If the account
											// itself is gone, only that link is dropped.
											if (cursorRaw2.getCount() == 0) {
												boolean founded = false;
												if (ac.getAccountType().equalsIgnoreCase("null")
														|| ac.getAccountType().equalsIgnoreCase(localSelection)
														|| ac.getAccountType().toLowerCase().contains("phone")
														|| ac.getAccountType().toLowerCase().contains("local"))
												{
													founded = true;
												}
												if (!founded)
												{
													for(Account a : accounts)
													{
														if (a.name.equals(ac.getAccountName()))
														{
															founded = true;
															break;
														}
													}
												}
												if (founded)
												{
													w.deleteLocal(context);
													queueDeleteContact(context, w, xmppService);
													break;
												} else {
													w.deleteInfoAccount(context, ac);
													// When the dropped link was the primary account, the
													// primary fields are cleared and the count becomes
													// one less than the number of secondaries; for
													// example, three secondaries give 2.
													if (w.getAccountType().equals(ac.getAccountType())
															&& w.getAccountName().equals(ac.getAccountName()))
													{
														w.setAccountName("");
														w.setAccountType("");
														w.setAccountRawId(-1);
														w.setAccountContactVersion(-1);
														w.setNumberAccounts(secondary.size() - 1);
														try
														{
															Globals.getDbManager(context)
																	.addOrUpdateContact(w);
														}
														catch (Exception e)
														{
															Log.e(TAG,
																	"SyncFromAgendaV2",
																	e);
														}
													}
												}
											} else {
												// An existing secondary is re-read when it is not a
												// sync account or is master. The first one that
												// updateContact reports as changed ends the scan,
												// because that call has already spread the change to
												// the mirror and the other accounts.
												if (!isSyncAccount(ac)
														|| checkImMaster(masterAccounts, ac)) {
													boolean res = updateContact(context, xmppService, cr,
															cursorRaw2, w, ac);
													if (res) {

														break;
													}

												}
											}

										} catch (Exception e) {
											Log.e(TAG, "ERROR", e);
										} finally {
											if (cursorRaw2 != null) {
												cursorRaw2.close();
											}
										}
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "ERROR", e);
						} finally {
							if (cursorRaw != null) {
								cursorRaw.close();
							}
						}
					}
					else
					{
						Log.e(TAG, "Comparando contactos para baja/actualizacion, ERROR CURSOR DE CONTACTOS.");
					}
				}

				// Deletes and updates queued in this pass are flushed every 100 requests.
				if(pendingRequests != null)
				{
					if (pendingRequests.size() == 100)
					{
						xmppService.services.addBatchOperation(pendingRequests);
						pendingRequests.clear();
					}
				}
			}

			// With a single request left, pendingOperation tells whether queueUpdateContact (3) or
			// queueDeleteContact (2) queued it. The list was cleared after the first pass, so the
			// remaining request cannot be an insert.
			if(pendingRequests.size() > 1)
			{
				xmppService.services.addBatchOperation(pendingRequests);
			}else if(pendingRequests.size() ==1 )
			{
				if(pendingOperation == 3)
				{
					xmppService.services.modificarContacto(pendingCard, pendingImageChanged);
				}else if(pendingOperation == 2)
				{
					xmppService.services.borrarContacto(pendingCard);
				}
			}

			pendingRequests.clear();

		} catch (Exception e) {
			Log.e(TAG, "syncFromAgendaV2", e);
		}
		finally
		{
			// Reset in finally, so a failed run does not leave the sync flag set.
			Globals.isInSync = false;
			if(cursorRaw != null)
			{
				cursorRaw.close();
			}
		}
	}

	/**
	 * True when the card's primary account, or any of its secondary accounts, passes
	 * isValidAccount. addContact and replaceContactItems then write only the profile row and the
	 * name row.
	 */
	private static boolean hasValidAccount(LxCard pContact, Context context)
	{
		Boolean res = false;

		if (isValidAccount(pContact.getAccountName(), pContact.getAccountType(), context))
		{
			res = true;
		}

		if (!res)
		{
			for (InfoAccount a : pContact.getAccounts(context))
			{
				if (isValidAccount(a.getAccountName(), a.getAccountType(), context))
				{
					res = true;
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Stamps the card's version and builds its insert request. When offline, the request goes to
	 * the message queue under code 1 and false is returned. When online, it is appended to
	 * pendingRequests and recorded in pendingCard and pendingOperation.
	 */
	private static boolean queueInsertContact(Context context, LxCard contact, XMPPService xmppService)
	{
		contact.setVersion(Utils.getEuropeMadridTimestamp());
		String msg = XMPPOperationsAsync.getAltaContactoPeticion(context, contact);
		if (!xmppService.services.isConnected()) {
			xmppService.services.addMessageQueue(1, (long) contact.getId(), null, msg);
			return false;
		} else {
			pendingRequests.add(msg);
			pendingCard = contact;
			pendingOperation = 1;
			return true;
		}
	}

	/**
	 * When offline, or while the card's idWeb is "0", the card's XML goes to the message queue
	 * under code 3 and false is returned. Otherwise the update request is appended to
	 * pendingRequests together with its image flag.
	 */
	private static boolean queueUpdateContact(Context context, LxCard contact, boolean sendImage, XMPPService xmppService)
	{
		contact.setVersion(Utils.getEuropeMadridTimestamp());
		if (!xmppService.services.isConnected())
		{
			xmppService.services.addMessageQueue(
					3, (long) contact.getId(),
					contact.getIdWeb(), contact.toXML(context, sendImage));
			return false;
		}
		else if(contact.getIdWeb().equals("0"))
		{
			xmppService.services.addMessageQueue(
					3, (long) contact.getId(),
					contact.getIdWeb(), contact.toXML(context, sendImage));
			return false;
		}else
		{

			String data = XMPPOperationsAsync.getModificarContactoPeticion(
					context, contact, sendImage);

			pendingRequests.add(data);
			pendingImageChanged = sendImage;
			pendingCard = contact;
			pendingOperation = 3;

			return true;
		}
	}

	/**
	 * Makes the same choice as queueUpdateContact but returns the request instead of appending it.
	 * It returns null when the card went to the message queue, and it leaves the pending fields
	 * untouched.
	 */
	private static String buildUpdateRequest(Context context, LxCard contact, boolean sendImage, XMPPService xmppService)
	{
		contact.setVersion(Utils.getEuropeMadridTimestamp());
		if (!xmppService.services.isConnected())
		{
			xmppService.services.addMessageQueue(
					3, (long) contact.getId(),
					contact.getIdWeb(), contact.toXML(context, sendImage));
			return null;
		}
		else if(contact.getIdWeb().equals("0"))
		{
			xmppService.services.addMessageQueue(
					3, (long) contact.getId(),
					contact.getIdWeb(), contact.toXML(context, sendImage));
			return null;
		}else
		{
			return XMPPOperationsAsync.getModificarContactoPeticion(
					context, contact, sendImage);
		}
	}

	/**
	 * The condition reduces to offline or idWeb "0". In that case a code-2 entry with an empty
	 * payload is queued and false is returned.
	 */
	private static boolean queueDeleteContact(Context context, LxCard contact, XMPPService xmppService)
	{
		if (!xmppService.services.isConnected() ||
				(xmppService.services.isConnected() && contact.getIdWeb().equals("0")))
		{
			xmppService.services.addMessageQueue(
					2, (long) contact.getId(), contact
							.getIdWeb(), "");
			return false;
		}
		else
		{
			String data = XMPPOperationsAsync.getBorrarContactoPeticion(context,
					contact);
			pendingRequests.add(data);
			pendingCard = contact;
			pendingOperation = 2;
			return true;
		}
	}

	/**
	 * Compares a raw contact row with the version stored for it. When a secondary row has moved to
	 * a higher version, it re-reads all of that row's data into the card, saves the card, spreads
	 * the data to the mirror and the other secondaries, and queues a server update; only that case
	 * returns true. A null or empty cursor removes the account link and returns false.
	 */
	public static boolean updateContact(
			Context context,
            XMPPService xmppService,
            ContentResolver cr,
            Cursor cursorRaw,
            LxCard cardForUpdate,
            InfoAccount accountInfo)
	{
		if (cursorRaw == null || cursorRaw.getCount() == 0)
		{

			cardForUpdate.deleteInfoAccount(context, accountInfo);

			return false;
		}

		cursorRaw.moveToFirst();

		// newVersion holds the raw contact _ID, which is the row id that every ContactOperations
		// read below uses.
		String newVersion = cursorRaw.getString(cursorRaw
				.getColumnIndex(ContactsContract.RawContacts._ID));

		String version = cursorRaw.getString(cursorRaw
				.getColumnIndex(ContactsContract.RawContacts.VERSION));

		// The main row is compared with the card's contact version and a secondary row with its
		// account version; any difference is stored before deciding on a re-read.
		if ((accountInfo == null && !cardForUpdate.getContactVersion().equals(
				version)) || (accountInfo != null && !String.valueOf(
				accountInfo.getAccountContactVersion()).equals(version)))
		{

			if (accountInfo == null)
			{
				cardForUpdate.setContactVersion(cursorRaw.getString(cursorRaw
						.getColumnIndex(ContactsContract.RawContacts.VERSION)));
			}
			else
			{
				cardForUpdate
						.setAccountContactVersion(context,
								Integer.parseInt(cursorRaw.getString(cursorRaw
										.getColumnIndex(ContactsContract.RawContacts.VERSION))),
								accountInfo);
			}

			// Data is re-read only for a secondary row whose VERSION, parsed as an integer, is
			// greater than the version accountInfo reports at this point. A null accountInfo never
			// gets past this check, so for the main row only the version is recorded.
			if (accountInfo != null
					&& Integer.valueOf(version).intValue() > accountInfo
							.getAccountContactVersion())
			{

				// XML of the card before the re-read, images included, kept for the change checks
				// below.
				String datosAntiguos = cardForUpdate.toXML(context, true);


				ContactOperations
						.getContactStructuredName(cr, newVersion, cardForUpdate);

				cardForUpdate.setBday(ContactOperations.getBirthday(cr, newVersion));
				cardForUpdate.setPhones(ContactOperations.getPhoneNumbers(cr, newVersion));
				cardForUpdate.setEmails(ContactOperations.getEmailAddresses(cr, newVersion));
				List<String> notas = ContactOperations.getContactNotes(cr, newVersion);
				if (notas.size() > 0)
				{
					cardForUpdate.setNote(notas.get(0));
				}
				else
				{
					cardForUpdate.setNote("");
				}
				// The old addresses are kept so that checkForGps can compare them with the re-read
				// ones.
				List<AddressClass> oldDirs = cardForUpdate.getAddresses();
				cardForUpdate
						.setAddresses(ContactOperations.getContactAddresses(cr, newVersion));

				// controlamos los gps
				cardForUpdate.checkForGps(oldDirs);

				cardForUpdate.setUrls(ContactOperations.getWebsites(cr, newVersion));
				cardForUpdate.setOthers(ContactOperations.getIM(cr, newVersion));
				cardForUpdate.setOrgs(ContactOperations.getContactOrg(cr, newVersion));
				cardForUpdate.setEvents(ContactOperations.getEvent(cr, newVersion));
				cardForUpdate
						.setRelations(ContactOperations.getRelation(cr, newVersion));
				// A row without a photo clears hasImage; with a photo, the bitmap is also stored
				// on the card.
				Bitmap image = ContactOperations.getPhoto(cr, newVersion);
				boolean oldHasImage = cardForUpdate.isHasImage();
				if (image != null)
				{
					cardForUpdate.setImage(image);
					cardForUpdate.setHasImage(true);
				}
				else
				{
					cardForUpdate.setHasImage(false);
				}
				try
				{

                    // The full save applies the removes recorded for this card.
                    List<RemoveClass> removes = Globals.getDbManager(context).getRemovesWithIdDisp(cardForUpdate);

					Globals.getDbManager(context).addOrUpdateContactFromZero(cardForUpdate, removes);

					// For a sync account whose card had an image before and still has one, old XML
					// equal to the toXML(context, image) form ends here, with no picture saved and
					// no server update.
					if(accountInfo != null && isSyncAccount(accountInfo) && cardForUpdate.isHasImage() && oldHasImage
							&& areEquals(datosAntiguos, cardForUpdate.toXML(context, image)))
					{
						return false;
					}

                    if (cardForUpdate.isHasImage())
                    {
                        StorageHelper.savePicture(context, "contact" + cardForUpdate.getId(),
                                image, StorageHelper.MODE.INTERNAL);
                    }

					String datosNuevos = cardForUpdate.toXML(context, true);
					// Equal XML before and after means nothing is sent.
					if(areEquals(datosAntiguos, datosNuevos))
					{
						return false;
					}

					// Equal photo sections mean only other data changed, so the server update is
					// sent without the image.
					Boolean nominal = areEqualsImages(datosAntiguos,datosNuevos);
					if (nominal)
					{
						cardForUpdate.setImageChanged(false);
					}

					// ENVIAR AL SERVIDOR PORQUE SE HA MODIFICADO
					// SE ENVIARÁ ADEMÁS LA IMAGEN EN CASO DE QUE EL CALCULO DE NO
					// IGUALDAD SEA CORRECTO..

                    // AGENDA
					masterAccounts = getMasterAccounts(context);
					// The cache is refreshed before the master checks below. accountInfo is never
					// null at this point, so the mirror is always rebuilt from the re-read card.
					if(accountInfo != null) {
						try {
							replaceContactItems(context, cardForUpdate, removes);
						} catch (RemoteException e) {
							Log.e(TAG,"Error actualizando contacto principal",e);
						} catch (OperationApplicationException e) {
							Log.e(TAG,"Error actualizando contacto principal",e);
						}
					}
                    List<InfoAccount> lstAccounts = cardForUpdate.getAccounts(context);
                    for (InfoAccount a : lstAccounts)
                    {
						// The secondary that triggered the update is skipped, so it is not
						// rewritten with its own data.
						if(accountInfo != null && accountInfo.getAccountIdContact() == a.getAccountIdContact())
						{
							continue;
						}
						if ((!isSyncAccount(a) &&
								isValidAccount(a.getAccountName(), a.getAccountType(), context)) || (
								isSyncAccount(a) && (
										masterAccounts == null || checkImMaster(masterAccounts, a)))
								)
						{
							updateContactSecondaryAccount(context, cardForUpdate, a, removes);
						}
					}
					for (InfoAccount a : cardForUpdate.getOtherAccounts(context, lstAccounts))
					{
						try
						{
							updateNamesSecondaryAccount(context, cardForUpdate, a, null);
						}
						catch (Exception e)
						{
							Log.e(TAG, "updateContact", e);
						}
					}

					// The image flag passed to queueUpdateContact is the opposite of nominal.
					if (nominal)
					{
						queueUpdateContact(context, cardForUpdate, false, xmppService);
					}
					else
					{
						queueUpdateContact(context, cardForUpdate, true, xmppService);
					}

					return true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "Error actualizando contacto!", e);
				}
			}
		}

		return false;

	}

	//Compara los datos del xml de dos lxcards
	public static boolean areEquals(String xmlDatosAntiguos, String xmlDatosNuevos)
	{
		// Exact string comparison; on a difference both XML strings are logged at debug level.
		if(xmlDatosAntiguos.equals(xmlDatosNuevos))
		{
			return true;
		}else
		{
			Log.d("CONTACTLXCARD","LXCARD PREVIO: "+ xmlDatosAntiguos);
			Log.d("CONTACTLXCARD","LXCARD ACTUAL: "+ xmlDatosNuevos);

			return false;
		}
	}

	//comprueba si lo datos cambiados en la foto
    public static boolean areEqualsImages(String xmlDatosAntiguos, String xmlDatosNuevos)
	{
		// Compares only the text from the first "<photo " up to the first "</photo>" in each
		// string. A null old string gives false; no photo in either gives true; a photo in only
		// one gives false, as does a missing end tag. For example, "<photo a>X</photo>" in both
		// gives true, while X against Y gives false.
		if(xmlDatosAntiguos == null)
		{
			return false;
		}
		int i = xmlDatosAntiguos.indexOf("<photo ");
		int j = xmlDatosNuevos.indexOf("<photo ");
		if(i == -1 && j == -1)
		{
			return true;
		}else if(i == -1 || j == -1)
		{
			return false;
		}
		int k = xmlDatosAntiguos.indexOf("</photo>");
		int l = xmlDatosNuevos.indexOf("</photo>");
		if(k == -1 || l == -1)
		{
			return false;
		}else
		{
			String cad = xmlDatosAntiguos.substring(i,k);
			String cad2 = xmlDatosNuevos.substring(j,l);
			if(cad.equals(cad2))
			{
				return true;
			}else
			{
				return false;
			}
		}
	}

	/**
	 * Returns the account type the provider gives a raw contact created without an account,
	 * caching it in accountSelection and in the "LOCALACCOUNT" preference. A cached or stored
	 * value that contains "account_type" is discarded and computed again. The probe inserts a
	 * temporary raw contact, reads its type and deletes it; a null type is cached as the string
	 * "null".
	 */
	public static String getLocalSelection(Context context)
	{
		if (ContactsManager.accountSelection != null
				&& ContactsManager.accountSelection
					.contains(RawContacts.ACCOUNT_TYPE))
		{
			// por compatibilidad retrocompatibilidad
			ContactsManager.accountSelection = null;
		}

		if (ContactsManager.accountSelection == null)
		{

			ContactsManager.accountSelection = PreferenceManager
					.getDefaultSharedPreferences(context).getString(
							"LOCALACCOUNT", null);
			if (ContactsManager.accountSelection != null
					&& ContactsManager.accountSelection
						.contains(RawContacts.ACCOUNT_TYPE))
			{
				// por compatibilidad retrocompatibilidad
				ContactsManager.accountSelection = null;
			}
			if (ContactsManager.accountSelection == null
					|| ContactsManager.accountSelection
						.contains(RawContacts.ACCOUNT_TYPE))
			{

				// a temporary raw contact reveals the device's default local account type
				ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
				// The probe insert sets only phonetic_name and leaves the account to the
				// provider's default.
				operationList
						.add(ContentProviderOperation
								.newInsert(RawContacts.CONTENT_URI)
								.withValue(
										"phonetic_name",
										"test").build());
				ContentProviderResult[] res = null;
				try
				{
					res = context
							.getContentResolver()
							.applyBatch(ContactsContract.AUTHORITY,
									operationList);// insert
				}
				catch (IllegalArgumentException e1)
				{
					e1.printStackTrace();
					// An IllegalArgumentException returns "-1" without caching anything, so the
					// next call probes again.
					return "-1";
				}
				catch (RemoteException e)
				{

					e.printStackTrace();
				}
				catch (OperationApplicationException e)
				{

					e.printStackTrace();
				}
				// If the insert failed another way, rawId stays -1, the query finds nothing and
				// "null" is cached.
				long rawId = -1;

				if (res != null)
				{

					rawId = ContentUris.parseId(res[0].uri);
				}

				Cursor c = context.getContentResolver().query(
						ContactsContract.RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE },
						ContactsContract.RawContacts._ID + "=?",
						new String[] { String.valueOf(rawId) }, null);
				String type = null;
				try
				{
					if (c != null)
					{
						if (c.moveToFirst())
						{
							type = c.getString(c
									.getColumnIndex(RawContacts.ACCOUNT_TYPE));
						}
						context.getContentResolver().delete(
								RawContacts.CONTENT_URI,
								ContactsContract.RawContacts._ID + "=?",
								new String[] { String.valueOf(rawId) });
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "ERROR", e);
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
				}
				if (Constants.DEBUG)
				{
					Log.d(TAG, "La cuenta local de este movil es = " + type);
				}
				ContactsManager.accountSelection = type != null ? type : "null";

				// commit writes the preference synchronously before the value is returned.
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("LOCALACCOUNT", ContactsManager.accountSelection)
						.commit();
			}
		}

		return ContactsManager.accountSelection;
	}

	/**
	 * Returns the text between "== '" and the final character of the local selection, or the whole selection when
	 * that marker is absent. For "type == 'x'" it gives "x".
	 */
	public static String getLocalAccountType(Context context)
	{
		String localAccountSelection = ContactsManager
				.getLocalSelection(context);
		String localAccountType = localAccountSelection;
		int index = localAccountSelection.indexOf("== '");
		if (index != -1)
		{
			localAccountType = localAccountSelection.substring(index + 4,
					localAccountSelection.length() - 1);
		}

		return localAccountType;
	}

	/**
	 * Copies every non-deleted raw contact of the given account, or of the type alone when
	 * accountName is null, into the local DB and mirrors each one through addContact. Events,
	 * relations and secondary accounts are not read, and each card gets the source name and type
	 * with one account. A DB failure closes the cursor and stops the import.
	 */
	public static void importAccountToCustomAccount(Context context,
			String accountName, String accountType)
	{
		ContentResolver cr = context.getContentResolver();

		String selection = null;
		String[] select = null;

		if (accountName != null)
		{
			selection = RawContacts.ACCOUNT_NAME + " = ? AND "
					+ RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.DELETED
					+ " <> 1";
			select = new String[] { accountName, accountType };
		}
		else
		{
			selection = RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.DELETED
					+ " <> 1";
			select = new String[] { accountType };
		}

		String[] projection = new String[] { RawContacts._ID, RawContacts.VERSION };

		Cursor c;

		c = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection,
				selection, select, null);

		while (c.moveToNext())
		{
			LxCard l = new LxCard();

			String idPhone;

			String rawPhoneId = c.getString(c
					.getColumnIndex(ContactsContract.RawContacts._ID));

			idPhone = rawPhoneId;

			ContactOperations.getContactStructuredName(cr, idPhone, l);

			l.setBday(ContactOperations.getBirthday(cr, idPhone));
			l.setPhones(ContactOperations.getPhoneNumbers(cr, idPhone));
			l.setEmails(ContactOperations.getEmailAddresses(cr, idPhone));
			List<String> notas = ContactOperations.getContactNotes(cr, idPhone);
			if (notas.size() > 0)
			{
				l.setNote(notas.get(0));
			}
			else
			{
				l.setNote("");
			}
			l.setAddresses(ContactOperations.getContactAddresses(cr, idPhone));
			l.setUrls(ContactOperations.getWebsites(cr, idPhone));
			l.setOthers(ContactOperations.getIM(cr, idPhone));
			l.setOrgs(ContactOperations.getContactOrg(cr, idPhone));
			l.setAccountName(accountName);
			l.setAccountType(accountType);
			l.setNumberAccounts(1);
			Bitmap photo = ContactOperations.getPhoto(cr, idPhone);
			if (photo != null)
			{
				l.setHasImage(true);
			}
			try
			{
				Globals.getDbManager(context).addOrUpdateContact(l);
				if (photo != null)
				{
					StorageHelper.savePicture(context, "contact"
							+ Integer.toString(l.getId()), photo,
							StorageHelper.MODE.INTERNAL);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				c.close();
				Log.e("KCODE", e.getMessage());
				return;
			}

			try
			{
				// A DeletedAccountException from addContact is printed and the loop goes on to the
				// next row.
				ContactsManager.addContact(context, l, false);
			}
			catch (DeletedAccountException e)
			{
				e.printStackTrace();
			}

		}
		c.close();

	}

    /**
     * Returns the cached list while it is non-null and Globals.lastMasterCall is at most 600000 ms
     * (ten minutes) old. Otherwise it asks the server, sending each sync account with its
     * automatic-sync flag. The fresh list is returned but not stored, and lastMasterCall is not
     * updated here. A server error yields an empty list, in which checkImMaster finds no entries.
     */
    public static ArrayList<JsonAccountResponse> getMasterAccounts(Context context)
    {
		Long diff = System.currentTimeMillis() - Globals.lastMasterCall;
        if(masterAccounts == null || diff > 600000) {
            Account[] accounts = ContactsManager.getAllSyncAccounts(context);

            ArrayList<JsonAccountResponse> lst = new ArrayList<>();

            for (Account a : accounts) {
                if (ContentResolver.getSyncAutomatically(a, ContactsContract.AUTHORITY))
                    lst.add(new JsonAccountResponse(a.name, "1", a.type));
                else
                    lst.add(new JsonAccountResponse(a.name, "0", a.type));
            }

            try {
                return SoapServices.getMasterAccounts(Globals.getUsername(context), Globals.getPassword(context), Globals.getGID(context),
                        lst);
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }else
		{
			return masterAccounts;
		}
    }

	/**
	 * Imports the raw contacts that have no account, passing null as both the account name and the
	 * account type.
	 */
	@Deprecated
	public static void importPhoneAgenda(Context context, XMPPService xmppService) {

		importAccount(context, null, null, xmppService);

	}

	/**
	 * The query always selects raw contacts whose account name and type are both null, with ifnull
	 * mapping NULL to "null"; accountName and accountType are only copied onto each card. Each
	 * card is saved, mirrored through addContact and sent at once through altaContacto.
	 */
	@Deprecated
    public static void importAccount(Context context, String accountName,
                                     String accountType, XMPPService xmppService) {
        ContentResolver cr = context.getContentResolver();

        String selection = null;
        String[] select = null;

        selection = "ifnull(" + RawContacts.ACCOUNT_NAME + ",\"null\") = ? AND "
                + "ifnull(" + RawContacts.ACCOUNT_TYPE + ",\"null\") = ? AND " + RawContacts.DELETED
                + " <> 1";
        select = new String[] { "null", "null" };

        String[] projection = new String[] { RawContacts._ID, RawContacts.VERSION };

        Cursor c;

        c = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection,
                selection, select, null);

        while (c.moveToNext()) {
            LxCard l = new LxCard();

            String idPhone;

            String rawPhoneId = c.getString(c
                    .getColumnIndex(ContactsContract.RawContacts._ID));

            idPhone = rawPhoneId;

            ContactOperations.getContactStructuredName(cr, idPhone, l);

            l.setBday(ContactOperations.getBirthday(cr, idPhone));
            l.setPhones(ContactOperations.getPhoneNumbers(cr, idPhone));
            l.setEmails(ContactOperations.getEmailAddresses(cr, idPhone));
            List<String> notas = ContactOperations.getContactNotes(cr, idPhone);
            if (notas.size() > 0) {
                l.setNote(notas.get(0));
            } else {
                l.setNote("");
            }
            l.setAddresses(ContactOperations.getContactAddresses(cr, idPhone));
            l.setUrls(ContactOperations.getWebsites(cr, idPhone));
            l.setOthers(ContactOperations.getIM(cr, idPhone));
            l.setOrgs(ContactOperations.getContactOrg(cr, idPhone));
            l.setAccountName(accountName);
            l.setAccountType(accountType);
            l.setNumberAccounts(1);
            Bitmap photo = ContactOperations.getPhoto(cr, idPhone);
            if (photo != null) {
                l.setHasImage(true);
            }
            try {
                Globals.getDbManager(context).addOrUpdateContact(l);
                if (photo != null) {
                    StorageHelper.savePicture(context, "contact"
                            + Integer.toString(l.getId()), photo,
                            StorageHelper.MODE.INTERNAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
                c.close();
                Log.e("KCODE", e.getMessage());
                return;
            }

            try {
                ContactsManager.addContact(context, l, false);
            } catch (DeletedAccountException e) {
                e.printStackTrace();
            }

            xmppService.services.altaContacto(l);

        }
        c.close();

    }

	/**
	 * Wipes the app's login, preferences, local DB, notifications, custom-type accounts and stored
	 * files, then restarts KCodeActivity. Globals.isLogout is true during the wipe, so the add,
	 * update and sync paths stop or throw. The finally block resets it and isInSync and starts the
	 * activity even when a step failed.
	 */
	synchronized public static void reiniciarApp(Context context)
    {
        Globals.isLogout = true;
        Log.d(TAG,"Reiniciando app");
        PreferencesHelper.setSyncIncial(context, false);
        Globals.allContactsSended = false;
        Globals.contactForConfirm = new ArrayList<>();

        try
        {
            Globals.setUsername(context, "");
            Globals.setGID("");

            Intent intentService = new Intent(context, XMPPService.class);
            context.stopService(intentService);

            PreferencesHelper.restartPreferences(context);
            Globals.getDbManager(context).cleanDatabase();
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifManager.cancelAll();
			Log.d(TAG, "Eliminada BD");

			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType(ContactsManager.KYLOOK_ACCOUNT_TYPE);
			for(Account a: accounts)
			{
				am.removeAccount(a, null, null);
			}

            StorageHelper.deleteAll(context);

		}
		catch (Exception ex)
		{
			Log.e(TAG, "Excepcion en reiniciarApp", ex);
		}
		finally
        {
			Globals.isInSync = false;
			Globals.isLogout = false;

            Intent in = new Intent(context, KCodeActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the activity,
            // and CLEAR_TOP removes activities above an existing instance.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(in);
		}
	}

	/**
	 * Deletes all raw contacts of the custom account type; any exception is only logged.
	 */
	public static void removeAllContactsCustomAccount(Context context) {
		try {
			ContentResolver cr = context.getContentResolver();
			cr.delete(ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
					new String[] { ContactsManager.KYLOOK_ACCOUNT_TYPE });
		}
		catch(IllegalArgumentException e)
		{
			Log.e(TAG, "IllegalArgumentException EN removeAllContactsCustomAccount", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "UnknownException EN removeAllContactsCustomAccount", e);
		}

	}

    /**
     * Sets an aggregation exception of TYPE_KEEP_TOGETHER for the two raw contacts, so the
     * provider joins them into one contact. A failure is only logged.
     */
    synchronized public static void aggregateContacts(Context contxt, long rawContactId1, long rawContactId2)
    {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        operationList.add(ContentProviderOperation
                .newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(AggregationExceptions.RAW_CONTACT_ID1, rawContactId1)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId2)
                .build());

        try
        {
            contxt.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY,
                    operationList);

        } catch (Exception e)
        {
            Log.e(TAG, "aggregateContacts", e);
        }

    }

	/**
	 * Accepts the sync types, the detected local type, "null" and a fixed list of local-account
	 * types, comparing case-sensitively except for "local phone account". The first call may run
	 * the probe insert in getLocalSelection.
	 */
	public static boolean isValidAccount(String accountName, String accountType, Context c) {
		Boolean res = false;

		String localAccount = getLocalSelection(c);

		if(accountType.equals(ContactsManager.YAHOO_ACCOUNT_TYPE)
				|| accountType.equals(ContactsManager.GOOGLE_ACCOUNT_TYPE)
				|| accountType.equals(localAccount)
				|| accountType.equals("null")
				|| accountType.toLowerCase().equals("local phone account") //hackish
				|| accountType.equals("com.htc.android.pcsc") //mensaje htc
				|| accountType.equals("com.sonyericsson.localcontacts") // mensaje xperia
				|| accountType.equals("vnd.sec.contact.phone")
				|| accountType.equals("com.local.contacts")
				|| accountType.equals("com.android.localphone")
				)
		{
			return true;
		}
		return res;
	}

    /**
     * Replaces the cached master list from outside. lastMasterCall is not touched, so
     * getMasterAccounts still fetches again once that timestamp is more than ten minutes old.
     */
    public static void setMasterAccounts(ArrayList<JsonAccountResponse> accounts) {
		Log.d(TAG,"recibida actualizacion de masterAccounts desde Boss");
        masterAccounts = accounts;
    }

	/**
	 * accountId is matched against ContactsContract.Contacts._ID, the id of an aggregate contact.
	 * Returns the first non-empty display name, or "" when none is found or reading fails.
	 */
	public static String getCurrentDisplayName(Integer accountId, Context context)
	{
		ContentResolver contentResolver = context.getContentResolver();
		String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
		Cursor cursorContacts = contentResolver.query(
				ContactsContract.Contacts.CONTENT_URI,
				projection,
				ContactsContract.Contacts._ID + " = ?",
				new String[]{accountId.toString()},
				null);
		String name = "";
		if (cursorContacts != null)
		{
			try
			{

				while (cursorContacts.moveToNext())
				{
					LxCard card = new LxCard();


					try
					{
						name = cursorContacts.getString(cursorContacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						if(name == null || name.isEmpty())
						{
							name = "";
						}
					}
					catch(Exception e)
					{
						name = "";
						Log.d(TAG,"getCurrentDisplayName:: display name ES NULL!");
					}
					if(!name.isEmpty())
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursorContacts != null)
				{
					cursorContacts.close();
				}
			}

		}

		return name;
	}


    public static void deleteAllContacts(Context context)
    {

		// Holds the same class monitor as the synchronized static methods, so none of them runs
		// while cards are deleted. The cards from getMyContacts(true) and then those from
		// getMyContacts(false) are removed through deleteLocal.
		synchronized (ContactsManager.class)
		{
			List<LxCard> lst = Globals.getDbManager(context).getMyContacts(true);
			for (LxCard l : lst)
			{
				l.deleteLocal(context);
			}
			lst = Globals.getDbManager(context).getMyContacts(false);
			for (LxCard l : lst)
			{
				l.deleteLocal(context);
			}
		}

	}

	/**
	 * Removes empty entries from the card's lists in place and returns the same card. Emails and
	 * phones are tested after trimming and URLs without it. Organizations, others and relations
	 * are dropped only when both of their fields are empty. Every list and every tested string
	 * must be non-null, otherwise NullPointerException is thrown.
	 */
	public static LxCard cleanEmptyFields(LxCard card)
	{
		Boolean empty = false;
		List<EmailClass> emails = card.getEmails();
		List<EmailClass> nuevasEmails = new ArrayList<>();
		for(EmailClass e : emails)
		{
			if(!e.getValue().trim().isEmpty())
			{
				nuevasEmails.add(e);
			}else
			{
				empty = true;
			}
		}
		card.setEmails(nuevasEmails);
		List<PhoneClass> phones = card.getPhones();
		List<PhoneClass> nuevosPhones = new ArrayList<>();
		for(PhoneClass e : phones)
		{
			if(!e.getValue().trim().isEmpty())
			{
				nuevosPhones.add(e);
			}else
			{
				empty = true;
			}
		}
		card.setPhones(nuevosPhones);
		List<OrgClass> orgs = card.getOrgs();
		List<OrgClass> nuevosOrgs = new ArrayList<>();
		for(OrgClass e : orgs)
		{
			if(e.getJob().isEmpty() && e.getOrganization().isEmpty())
			{
				empty = true;
			}else
			{
				nuevosOrgs.add(e);
			}
		}
		card.setOrgs(nuevosOrgs);
		List<UrlClass> urls = card.getUrls();
		List<UrlClass> nuevosUrls = new ArrayList<>();
		for(UrlClass e : urls)
		{
			if(!e.getValue().isEmpty())
			{
				nuevosUrls.add(e);
			}else
			{
				empty = true;
			}
		}
		card.setUrls(nuevosUrls);
		List<OtherClass> others = card.getOthers();
		List<OtherClass> nuevosOthers = new ArrayList<>();
		for(OtherClass e : others)
		{
			if(e.getLabel().isEmpty() && e.getValue().isEmpty())
			{
				empty = true;
			}else
			{
				nuevosOthers.add(e);
			}
		}
		card.setOthers(nuevosOthers);
		List<AddressClass> addresses = card.getAddresses();
		List<AddressClass> nuevosAddresses = new ArrayList<>();
		for(AddressClass e : addresses)
		{
			// An address is dropped only when country, postcode, locality, PO box, region, street
			// and GPS are all empty; getDirExt() is not tested, so an address holding only that
			// field is dropped.
			if(e.getCountry().isEmpty() && e.getCp().isEmpty() && e.getLoc().isEmpty() && e.getApCorreos().isEmpty() && e.getRegion().isEmpty() && e.getDir().isEmpty() && e.getGps().isEmpty())
			{
				empty = true;
			}else
			{
				nuevosAddresses.add(e);
			}
		}
		card.setAddresses(nuevosAddresses);
		List<EventClass> events = card.getEvents();
		List<EventClass> nuevosEvents = new ArrayList<>();
		for(EventClass e : events)
		{
			// An event whose check throws is kept rather than dropped.
			try
			{
				if(e != null && e.getValue() != null && !e.getValue().toString().isEmpty())
				{
					nuevosEvents.add(e);
				}else
				{
					empty = true;
				}
			}catch(Exception x)
			{
				nuevosEvents.add(e);
			}
		}
		card.setEvents(nuevosEvents);
		List<RelationClass> relations = card.getRelations();
		List<RelationClass> nuevosRelations = new ArrayList<>();
		for(RelationClass e : relations)
		{
			if(e.getLabel().isEmpty() && e.getValue().isEmpty())
			{
				empty = true;
			}else
			{
				nuevosRelations.add(e);
			}
		}
		card.setRelations(nuevosRelations);
		return card;
	}

}
