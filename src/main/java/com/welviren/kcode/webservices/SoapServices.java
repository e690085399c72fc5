/*
 * Static client for a SOAP 1.1 web service built on ksoap2. Each request method fills a SoapObject
 * with string PropertyInfo values and wraps it in a SoapSerializationEnvelope. It sends the
 * envelope through a fresh transport from getTransporte, calls once more if the reply cannot be
 * parsed, and reads the answer as a SoapPrimitive string. That string is returned as is, parsed
 * with Gson, or turned into exceptions, null, or marker strings such as "KO" and "0", and
 * cleanTransporte then disconnects the transport. State is shared through Globals (the cached GID,
 * the external-request cache, the logout and contacts flags) and PreferencesHelper, and login on
 * an "OK" reply stores back the GID it sent, which several later calls read through
 * Globals.getGID.
 */
package com.welviren.kcode.webservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welviren.kcode.Constants;
import com.welviren.kcode.Globals;
import com.welviren.kcode.Utils;
import com.welviren.kcode.classes.Feedback;
import com.welviren.kcode.classes.GroupClass;
import com.welviren.kcode.classes.LxCard;
import com.welviren.kcode.classes.ProfileClass;
import com.welviren.kcode.classes.VisibilityClass;

import com.welviren.kcode.exceptions.ConnectionException;
import com.welviren.kcode.storage.PreferencesHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no instance state: every member is static and the only fields are four public int
 * constants. Each network method creates its own request, envelope and transport, so calls share
 * nothing in this class beyond what Globals and PreferencesHelper hold. On credentials: login,
 * validateUser and changePassword send passwordEnc unchanged, while the other methods that carry a
 * password send the value returned by Utils.SHA1(passwordEnc).
 */
public class SoapServices {

	public static final int ERROR_LOGIN = 3;
	public static final int ERROR_PARSE = 2;
	public static final int ERROR_XMPP = 1;
	public static final int ERROR_NOT_DEFINED = 0;

	/**
	 * Signs in with kcode and passwordEnc and returns the server's reply string. On "OK" it stores
	 * username, password and GID in Globals and the version name in preferences. For loginType "0"
	 * it also clears the local database, seeds a profile and sends the language through
	 * setCulture. It returns "KO" when both parse attempts fail and an empty string when an
	 * exception reaches the outer catch.
	 */
	public static String login(Context context, String kcode, String passwordEnc, String loginType) throws ConnectionException {

		// Lifting the StrictMode thread policy lets the blocking HTTP call below run even when
		// login is invoked on the main thread, where Android's network-on-main-thread check would
		// otherwise stop it. The relaxed policy stays in force on the calling thread after login
		// returns.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		if (loginType.equals("0"))
		{
			//Y grabamos la versión que acabamos de instalar
			try {
				// For loginType "0" the installed versionCode is recorded before any network work,
				// so it is saved even when the login later fails. A missing package only prints
				// the stack trace and the login continues.
				PreferencesHelper.setVersionInstalled(context, context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		String response = null;

		// Passing null to setGID before reading getGID(context) is the same reset used by
		// getDeviceActive, setUserFeedback, setDeviceLog and others. On an "OK" reply the GID read
		// here is stored back with setGID further down.
		Globals.setGID(null);

		String GID = Globals.getGID(context);
		JSONObject spec = Globals.getDeviceSpecs(context);
		try 
		{
			// Globals.comAndroidContacts mirrors the spec's comAndroidContacts entry. If that
			// entry is missing, JSONObject.get throws, and if it is not a Boolean the cast throws;
			// either exception is swallowed, so the flag keeps whatever value it had before.
			if (!(Boolean)spec.get("comAndroidContacts"))
			{
				Globals.comAndroidContacts = false;
			}
			else
			{
				Globals.comAndroidContacts = true;
			}
		}
		catch (Exception e)
		{

		}
		// Line breaks are stripped from the spec JSON and, below, from Utils.getDeviceInfo. This
		// keeps the devicetype value on a single line: the device info, then Constants.SEPARATOR1,
		// then the spec JSON.
		String deviceSpecs = spec.toString().replaceAll("\n", "");

		SoapObject request = null;
		// The request namespace follows Constants.SSL, while the SOAPAction passed to
		// transporte.call below is built from SERVER_NAMESPACE in both modes. The same split
		// repeats in every request method of this class.
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.LOGIN_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.LOGIN_METHOD);
		try
		{
			//kcode
			PropertyInfo piKcode = new PropertyInfo();
			piKcode.name = "kcode";
			piKcode.type = PropertyInfo.STRING_CLASS;
			// The kcode goes to the server lower-cased, but Globals.setUsername and the seeded
			// VisibilityClass below receive it in the case the caller passed.
			piKcode.setValue(kcode.toLowerCase());

			//password
			PropertyInfo piPassword = new PropertyInfo();
			piPassword.name = "password";
			piPassword.type = PropertyInfo.STRING_CLASS;
			piPassword.setValue(passwordEnc);

			//gid
			PropertyInfo piGid = new PropertyInfo();
			piGid.name = "gid";
			piGid.type = PropertyInfo.STRING_CLASS;
			piGid.setValue(GID);

			//logintype
			PropertyInfo piLoginType = new PropertyInfo();
			piLoginType.name = "logintype";
			piLoginType.type = PropertyInfo.STRING_CLASS;
			piLoginType.setValue(loginType);

			// device specifications
			PropertyInfo piDeviceSpecs = new PropertyInfo();
			piDeviceSpecs.name = "devicetype";
			piDeviceSpecs.type = PropertyInfo.STRING_CLASS;
			// The devicetype value is device info and spec joined by Constants.SEPARATOR1. A
			// receiver has to split on that separator, so neither half may contain it.
			piDeviceSpecs.setValue(Utils.getDeviceInfo(context).replaceAll("\n", "") + Constants.SEPARATOR1 + deviceSpecs);

			request.addProperty(piKcode);
			request.addProperty(piPassword);
			request.addProperty(piGid);
			request.addProperty(piLoginType);
			request.addProperty(piDeviceSpecs);

			// Both the request and the reply live in this one envelope: the transport serializes
			// the output object and, after the call, fills the envelope so getResponse can read
			// the reply.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			HttpTransportSE transporte = getTransporte();
			// With debug set, ksoap2 keeps copies of the raw request and response text on the
			// transport object. Every network method here turns it on.
			transporte.debug = true;
			try
			{
				// An IOException ends the call at once as ConnectionException. An
				// XmlPullParserException, a reply that could not be parsed, triggers exactly one
				// more call with the same envelope, and a second parse failure returns "KO". Most
				// methods below repeat this two-attempt shape and differ only in what each failure
				// becomes.
				transporte.call(Constants.SERVER_NAMESPACE + Constants.LOGIN_METHOD, envelope);
			}
			catch(IOException e)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e)
			{
				try
				{
					transporte.call(Constants.SERVER_NAMESPACE + Constants.LOGIN_METHOD, envelope);
				}
				catch(IOException e1)
				{
					throw new ConnectionException();
				}
				catch(XmlPullParserException e1)
				{
					return "KO";
				}
			}

			try
			{
				// The reply must be a SoapPrimitive. A SOAP fault, a complex reply or a null
				// primitive all end here as ConnectionException, so response is non-null by the
				// time it is compared with "OK".
				SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
				response = resultSoap.toString();
			}
			catch (Exception e2) 
			{
				throw new ConnectionException();
			}

			// Only the exact string "OK" counts as success. Any other reply, such as "KO", is
			// returned to the caller without storing credentials or touching the database.
			if (response.equals("OK"))
			{
				Globals.setUsername(context, kcode);
				Globals.setPassword(context, passwordEnc);
				// Storing the GID that was just sent keeps later Globals.getGID reads in step with
				// the GID this login used.
				Globals.setGID(GID);

				PackageInfo pInfo = null;
				try {
					pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (pInfo != null && pInfo.versionName != null)
					PreferencesHelper.setVersionUpdated(context, pInfo.versionName);

				if (loginType.equals("0"))
				{
					// cleanDatabase runs before the fresh profile is written, so the seeded
					// profile is saved after the reset rather than erased by it.
					Globals.getDbManager(context).cleanDatabase();

					// The seeded profile holds a single VisibilityClass entry carrying the user's
					// own kcode, in the caller's original case.
					ProfileClass pc = new ProfileClass();

					VisibilityClass visContacts = new VisibilityClass();
					visContacts.setKcode(kcode);

					pc.getVisibility().add(visContacts);

					Globals.setMyProfile(context, pc);

					try
					{
						// A stored language of "unknown" falls back to "EN", and any value is
						// upper-cased, so "es" goes out as "ES". A failure in setCulture is only
						// printed, and login still returns "OK".
						String language = PreferencesHelper.getLanguage(context);
						if (language.equals("unknown"))
							language = "EN";
						language = language.toUpperCase();
						setCulture(kcode, passwordEnc, language);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			cleanTransporte(transporte);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception caught here yields an empty string, which callers can tell apart from
			// both "OK" and "KO".
			response = "";
		}

		return response;
	}

	/**
	 * Sends kcode, the Utils.SHA1 value of passwordEnc and the GID currently returned by
	 * Globals.getGID to the logout method, and returns the reply unchanged. Unlike login, it does
	 * not reset the GID first and clears no local state. An IOException or an unreadable reply
	 * becomes ConnectionException, and two parse failures return "KO".
	 */
	public static String logout(Context context, String kcode, String passwordEnc) throws ConnectionException
	{
		String response = null;

		String GID = Globals.getGID(context);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.LOGOUT_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.LOGOUT_METHOD);
		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;


		try 
		{
			// If Utils.SHA1 throws, the error is printed and the password property is still added
			// to the request, with no value set. The same pattern appears in the other methods
			// that catch these two exceptions.
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{

			e.printStackTrace();
		}


		//gid
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "gid";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.LOGOUT_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.LOGOUT_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				e1.printStackTrace();
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}



	/**
	 * Same request shape as logout (kcode, the Utils.SHA1 password, gid), aimed at
	 * DEVICE_ACTIVE_METHOD, but the cached GID is reset with setGID(null) before it is read. The
	 * reply string is returned untouched for the caller to interpret. Failures map as in logout:
	 * ConnectionException for transport or unreadable replies, "KO" after two parse failures.
	 */
	public static String getDeviceActive(Context context, String kcode, String passwordEnc) throws ConnectionException
	{
		String response = null;

		Globals.setGID(null);

		String GID = Globals.getGID(context);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DEVICE_ACTIVE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DEVICE_ACTIVE_METHOD);
		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;


		try 
		{
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{

			e.printStackTrace();
		}


		//gid
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "gid";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_ACTIVE_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_ACTIVE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}


	/**
	 * Reads from DEVICE_COMMENT_METHOD with the same three properties, the same GID reset and the
	 * same failure mapping as getDeviceActive, and returns the reply string as is.
	 */
	public static String getDeviceComment(Context context, String kcode, String passwordEnc) throws ConnectionException
	{
		String response = null;

		Globals.setGID(null);

		String GID = Globals.getGID(context);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DEVICE_COMMENT_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DEVICE_COMMENT_METHOD);
		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;


		try 
		{
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{

			e.printStackTrace();
		}


		//gid
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "gid";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_COMMENT_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_COMMENT_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}


	/**
	 * Like getDeviceComment, but sends the comment text as a fourth property after kcode, password
	 * and gid. The server's reply is returned unchanged, and failures map as in getDeviceActive.
	 */
	public static String setDeviceComment(Context context, String kcode, String passwordEnc, String comment) throws ConnectionException
	{
		String response = null;

		Globals.setGID(null);

		String GID = Globals.getGID(context);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_DEVICE_COMMENT_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_DEVICE_COMMENT_METHOD);
		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;


		try 
		{
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}


		//gid
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "gid";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(GID);

		//comment
		PropertyInfo piComment = new PropertyInfo();
		piComment.name = "comment";
		piComment.type = PropertyInfo.STRING_CLASS;
		piComment.setValue(comment);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);
		request.addProperty(piComment);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_DEVICE_COMMENT_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_DEVICE_COMMENT_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}





	/**
	 * Registers a new user from name, surname, mail, country and lang, sending no credentials or
	 * GID, and returns the server reply. Every failure, whether network, parse or unreadable
	 * reply, collapses to the string "0". Callers therefore see the same value for a transport
	 * error and for a server that answers "0".
	 */
	public static String createUser(String name, String surname, String mail, String country, String lang)
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CREATE_USER_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CREATE_USER_METHOD);

		//name
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "name";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(name);

		//surname
		PropertyInfo piPassword = new PropertyInfo();
		// The surname is sent under the property name "surename". These name strings are exactly
		// what the server receives, so changing one changes the request.
		piPassword.name = "surename";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(surname);

		//mail
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "mail";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(mail);

		//country
		PropertyInfo piLoginType = new PropertyInfo();
		piLoginType.name = "country";
		piLoginType.type = PropertyInfo.STRING_CLASS;
		piLoginType.setValue(country);

		//lang
		PropertyInfo piDeviceSpecs = new PropertyInfo();
		piDeviceSpecs.name = "lang";
		piDeviceSpecs.type = PropertyInfo.STRING_CLASS;
		piDeviceSpecs.setValue(lang);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);
		request.addProperty(piLoginType);
		request.addProperty(piDeviceSpecs);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// Turning adornments off stops ksoap2 from adding its id and root attributes to the
		// serialized request. createUser is the only method in this class that does so.
		envelope.setAddAdornments(false);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_USER_METHOD, envelope);
		}
		catch(IOException e)
		{
			return "0";
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_USER_METHOD, envelope);
			}
			catch(IOException e1)
			{
				return "0";
			}
			catch(XmlPullParserException e1)
			{
				return "0";
			}
		}

		// Starting from "0" means an unreadable reply returns the same value as the failure
		// returns above.
		String response = "0";

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();
		} catch (Exception e) {
		}

		cleanTransporte(transporte);

		return response;



	}


	/**
	 * Sends kcode exactly as given (not lower-cased), passwordEnc unchanged, and flagMessage under
	 * the property "isold", then returns the reply. As in createUser, any failure returns "0".
	 */
	public static String validateUser(String kcode, String passwordEnc, String flagMessage)
	{

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.VALIDATE_USER_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.VALIDATE_USER_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode);

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(passwordEnc);

		//isold
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "isold";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(flagMessage);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.VALIDATE_USER_METHOD, envelope);
		}
		catch(IOException e)
		{
			return "0";
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.VALIDATE_USER_METHOD, envelope);
			}
			catch(IOException e1)
			{
				return "0";
			}
			catch(XmlPullParserException e1)
			{
				return "0";
			}
		}

		String response = "0";

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();


		} catch (Exception e) {
		}

		cleanTransporte(transporte);

		return response;
	}

	/**
	 * Sends only kcode, in the caller's case, to CREATE_USER_CANCEL_METHOD. A readable reply is
	 * returned as is, and every failure returns "0".
	 */
	public static String createUserCancel(String kcode)
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CREATE_USER_CANCEL_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CREATE_USER_CANCEL_METHOD);


		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode);


		request.addProperty(piKcode);


		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_USER_CANCEL_METHOD, envelope);
		}
		catch(IOException e)
		{
			return "0";
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_USER_CANCEL_METHOD, envelope);
			}
			catch(IOException e1)
			{
				return "0";
			}
			catch(XmlPullParserException e1)
			{
				return "0";
			}
		}

		String response = "0";

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();



		} catch (Exception e) {
		}

		cleanTransporte(transporte);

		return response;

	}



	/**
	 * Creates a group on the server from gc's name. On a numeric reply it writes that number into
	 * gc as its web id, so the caller's GroupClass is updated in place. Example: reply "42" sets
	 * idWeb 42 and returns "42", while reply "abc" returns "KO" and leaves gc unchanged.
	 * Exceptions from Utils.SHA1 are not caught here and reach the caller as declared.
	 */
	public static String createGroup(Context context, String kcode, String passwordEnc, GroupClass gc)
			throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException {

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CREATE_GROUP_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CREATE_GROUP_METHOD);

		String GID = Globals.getGID(context);

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//group
		PropertyInfo piGroup = new PropertyInfo();
		piGroup.name = "groupname";
		piGroup.type = PropertyInfo.STRING_CLASS;
		piGroup.setValue(gc.getName());

		request.addProperty(piGID);
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGroup);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_GROUP_METHOD, envelope);
		}
		catch(IOException e)
		{
			// The transport is disconnected before the exception leaves, because this method has
			// no finally block to do it.
			cleanTransporte(transporte);
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_GROUP_METHOD, envelope);
			}
			catch(IOException e1)
			{
				cleanTransporte(transporte);
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		String response;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();


		} catch (Exception e2) 
		{
			cleanTransporte(transporte);
			throw new ConnectionException();
		}

		// A reply of "KO" passes through untouched. Any other reply must parse as an int: a value
		// with spaces, a decimal point or a number beyond int range fails Integer.parseInt and is
		// turned into "KO".
		if (!response.equals("KO"))
		{
			try
			{
				gc.setIdWeb(Integer.parseInt(response));
			}
			catch (NumberFormatException ex)
			{
				response = "KO";
			}
		}

		cleanTransporte(transporte);
		return response;
	}



	/**
	 * Renames group gc on the server, identifying it by gc.getIdWeb() and sending gc.getName().
	 * The reply is returned unchanged and gc is not modified. Every exit after the transport is
	 * created disconnects it first, including the second parse failure, which returns "KO".
	 */
	public static String updateGroup(Context context, String kcode, String passwordEnc, GroupClass gc) 
			throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException {

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.UPDATE_GROUP_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.UPDATE_GROUP_METHOD);

		String GID = Globals.getGID(context);

		//gid	
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		//kcode	
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//group id
		PropertyInfo piGroupId = new PropertyInfo();
		piGroupId.name = "groupid";
		piGroupId.type = PropertyInfo.STRING_CLASS;
		// groupid is taken from gc.getIdWeb(), the id createGroup stores from the server reply or
		// getGroups fills in. gc must therefore come from a created or fetched group.
		piGroupId.setValue(gc.getIdWeb());

		//group name
		PropertyInfo piGroupName = new PropertyInfo();
		piGroupName.name = "groupname";
		piGroupName.type = PropertyInfo.STRING_CLASS;
		piGroupName.setValue(gc.getName());

		request.addProperty(piGID);
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGroupId);
		request.addProperty(piGroupName);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;

		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.UPDATE_GROUP_METHOD, envelope);
		}
		catch(IOException e)
		{
			cleanTransporte(transporte);
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.UPDATE_GROUP_METHOD, envelope);
			}
			catch(IOException e1)
			{
				cleanTransporte(transporte);
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				cleanTransporte(transporte);
				return "KO";
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			cleanTransporte(transporte);
			throw new ConnectionException();
		}

		cleanTransporte(transporte);
		return response;
	}

	/**
	 * Deletes group gc on the server by its web id and returns the raw reply. Unlike createGroup
	 * and updateGroup, a second XmlPullParserException is not caught and reaches the caller as
	 * declared. An IOException on either attempt becomes ConnectionException.
	 */
	public static String deleteGroup(Context context, String kcode, String passwordEnc, GroupClass gc) 
			throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException, XmlPullParserException {

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DELETE_GROUP_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DELETE_GROUP_METHOD);

		String GID = Globals.getGID(context);

		//gid	
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		//kcode	
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//group id
		PropertyInfo piGroupId = new PropertyInfo();
		piGroupId.name = "groupid";
		piGroupId.type = PropertyInfo.STRING_CLASS;
		piGroupId.setValue(gc.getIdWeb());

		request.addProperty(piGID);
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGroupId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;

		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_GROUP_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_GROUP_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();


		} catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);
		return response;
	}

	/**
	 * Adds the contacts with the given ids to group gc and returns the count the server reports,
	 * or 0 when the reply is not an integer. An empty list returns 0 with no request sent. The
	 * whole body sits inside a catch of Throwable that hands everything to sneakyThrow. That
	 * rethrows the same object unchanged, so callers see the original checked or unchecked
	 * exception rather than a wrapper.
	 */
	public static int addGroupContacts(Context context, String kcode, String passwordEnc,
			GroupClass gc, List<Integer> listContactsId) throws NoSuchAlgorithmException, UnsupportedEncodingException, ConnectionException, XmlPullParserException {

		try
		{
			SoapObject request = null;
			if (Constants.SSL)
				request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.ADD_GROUP_CONTACTS_METHOD);
			else
				request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.ADD_GROUP_CONTACTS_METHOD);

			String response;

			String GID = Globals.getGID(context);

			//gid	
			PropertyInfo piGID = new PropertyInfo();
			piGID.name = "gid";
			piGID.type = PropertyInfo.STRING_CLASS;
			piGID.setValue(GID);

			//kcode	
			PropertyInfo piKcode = new PropertyInfo();
			piKcode.name = "kcode";
			piKcode.type = PropertyInfo.STRING_CLASS;
			piKcode.setValue(kcode.toLowerCase());

			//password
			PropertyInfo piPassword = new PropertyInfo();
			piPassword.name = "password";
			piPassword.type = PropertyInfo.STRING_CLASS;

			try
			{
				piPassword.setValue(Utils.SHA1(passwordEnc));
			}
			catch (NoSuchAlgorithmException e)
			{
				// Rethrowing the caught exception as is keeps its type; the outer Throwable catch
				// then passes it on unchanged through sneakyThrow.
				throw e;
			}
			catch (UnsupportedEncodingException e)
			{
				throw e;
			}

			//group id
			PropertyInfo piGroupId = new PropertyInfo();
			piGroupId.name = "groupid";
			piGroupId.type = PropertyInfo.STRING_CLASS;
			piGroupId.setValue(gc.getIdWeb());

			// The empty check comes after the properties are built but before anything is sent, so
			// an empty list costs no network call. A null list throws NullPointerException here,
			// which sneakyThrow passes on.
			if (listContactsId.size() == 0)
				return 0;
			else {
				// Ids are joined with commas, no spaces and no trailing separator: [5, 9, 12]
				// becomes "5,9,12", and a single id 5 becomes "5".
				String listIds = "";
				for (int i = 0; i < listContactsId.size(); i++) {
					listIds += String.valueOf(listContactsId.get(i));
					if (i != listContactsId.size() - 1) {
						listIds += ",";
					}
				}

				//group contacts
				PropertyInfo piGroupIContacts = new PropertyInfo();
				piGroupIContacts.name = "contactsid";
				piGroupIContacts.type = PropertyInfo.STRING_CLASS;
				piGroupIContacts.setValue(listIds);

				request.addProperty(piGID);
				request.addProperty(piKcode);
				request.addProperty(piPassword);
				request.addProperty(piGroupId);
				request.addProperty(piGroupIContacts);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);

				HttpTransportSE transporte = getTransporte();
				transporte.debug = true;

				try
				{
					transporte.call(Constants.SERVER_NAMESPACE + Constants.ADD_GROUP_CONTACTS_METHOD, envelope);
				}
				catch(IOException e)
				{
					throw new ConnectionException();
				}
				catch(XmlPullParserException e)
				{
					try
					{
						transporte.call(Constants.SERVER_NAMESPACE + Constants.ADD_GROUP_CONTACTS_METHOD, envelope);
					}
					catch(IOException e1)
					{
						throw new ConnectionException();
					}
					catch(XmlPullParserException e1)
					{
						throw e1;
					}
				}

				try
				{
					SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
					response = resultSoap.toString();
				} catch (Exception e2) 
				{
					throw new ConnectionException();
				}

				// A reply that is not an integer, such as "KO" or an empty string, is reported as
				// 0 contacts added rather than as an error.
				int contactsAdded = 0;
				try
				{
					contactsAdded = Integer.parseInt(response);
				}catch (Exception e){}

				cleanTransporte(transporte);
				return contactsAdded;
			}
		}
		catch (Throwable t)
		{
			// sneakyThrow never returns normally. Writing the call as a throw statement satisfies
			// the compiler that the method ends here, and the RuntimeException type argument only
			// fits the declared signature.
			throw SoapServices.<RuntimeException>sneakyThrow(t);
		}
	}


	/**
	 * Removes the listed contact ids from group gc and returns the server reply as a string. An
	 * empty list returns "0" without a request. Ids are joined as in addGroupContacts, and
	 * everything thrown inside is rethrown unchanged through sneakyThrow, including
	 * XmlPullParserException from a second parse failure.
	 */
	public static String deleteGroupContacts(Context context, String kcode, String passwordEnc, 
			GroupClass gc, List<Integer> listContactsId) throws NoSuchAlgorithmException, UnsupportedEncodingException, ConnectionException, XmlPullParserException {

		try
		{
			SoapObject request = null;
			if (Constants.SSL)
				request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DELETE_GROUP_CONTACTS_METHOD);
			else
				request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DELETE_GROUP_CONTACTS_METHOD);

			String GID = Globals.getGID(context);

			//gid	
			PropertyInfo piGID = new PropertyInfo();
			piGID.name = "gid";
			piGID.type = PropertyInfo.STRING_CLASS;
			piGID.setValue(GID);

			//kcode	
			PropertyInfo piKcode = new PropertyInfo();
			piKcode.name = "kcode";
			piKcode.type = PropertyInfo.STRING_CLASS;
			piKcode.setValue(kcode.toLowerCase());

			//password
			PropertyInfo piPassword = new PropertyInfo();
			piPassword.name = "password";
			piPassword.type = PropertyInfo.STRING_CLASS;

			String response;

			piPassword.setValue(Utils.SHA1(passwordEnc));


			//group id
			PropertyInfo piGroupId = new PropertyInfo();
			piGroupId.name = "groupid";
			piGroupId.type = PropertyInfo.STRING_CLASS;
			piGroupId.setValue(gc.getIdWeb());

			if (listContactsId.size() == 0)
				return "0";
			else {
				String listIds = "";
				for (int i = 0; i < listContactsId.size(); i++) {
					listIds += String.valueOf(listContactsId.get(i));
					if (i != listContactsId.size() - 1) {
						listIds += ",";
					}
				}

				//group contacts
				PropertyInfo piGroupIContacts = new PropertyInfo();
				piGroupIContacts.name = "contactsid";
				piGroupIContacts.type = PropertyInfo.STRING_CLASS;
				piGroupIContacts.setValue(listIds);

				request.addProperty(piGID);
				request.addProperty(piKcode);
				request.addProperty(piPassword);
				request.addProperty(piGroupId);
				request.addProperty(piGroupIContacts);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);

				HttpTransportSE transporte = getTransporte();
				transporte.debug = true;

				try
				{
					transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_GROUP_CONTACTS_METHOD, envelope);
				}
				catch(IOException e)
				{
					throw new ConnectionException();
				}
				catch(XmlPullParserException e)
				{
					try
					{
						transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_GROUP_CONTACTS_METHOD, envelope);
					}
					catch(IOException e1)
					{
						throw new ConnectionException();
					}
					catch(XmlPullParserException e1)
					{
						throw e1;
					}
				}

				try
				{
					SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
					response = resultSoap.toString();
				} catch (Exception e2) 
				{
					throw new ConnectionException();
				}
				finally
				{
					// The finally disconnects the transport whether or not the reply could be
					// read. The call after it repeats the disconnect on the success path, and
					// cleanTransporte logs rather than throws if that fails.
					cleanTransporte(transporte);
				}

				cleanTransporte(transporte);
				return response;
			}
		}
		catch (Throwable t)
		{
			throw SoapServices.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Fetches the device's groups for the given GID and returns only those marked active, as
	 * GroupClass objects carrying web id and name. The reply is a JSON array that Gson reads into
	 * JsonGroupResponse items. Items whose active flag or id is not a number are skipped silently.
	 * An unreadable reply becomes ConnectionException, including an empty one that makes Gson
	 * return null and the loop fail.
	 */
	public static List<GroupClass> getGroups(String kcode, String passwordEnc, String GID) throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException 
	{

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_DEVICE_GROUPS_METHOD);
		else
			request =  new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_DEVICE_GROUPS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		piPassword.setValue(Utils.SHA1(passwordEnc));

		PropertyInfo piId = new PropertyInfo();
		piId.name = "gid";
		piId.type = PropertyInfo.STRING_CLASS;

		piId.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			// The same StrictMode relaxation as in login, applied here on API levels above 8, so
			// the blocking call is allowed on whichever thread calls getGroups.
			if (android.os.Build.VERSION.SDK_INT > 8)
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_DEVICE_GROUPS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_DEVICE_GROUPS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}
		java.util.ArrayList<GroupClass> result = new ArrayList<GroupClass>();

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			String jsonGroups = resultSoap.toString();

			Gson gson = new Gson();
			ArrayList<JsonGroupResponse> algo  = new ArrayList<JsonGroupResponse>();
			// The anonymous TypeToken subclass keeps the generic element type at run time, which
			// Gson needs in order to build JsonGroupResponse objects rather than untyped maps. The
			// same idiom is used for every list parsed below.
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonGroupResponse>>(){}.getType();
			algo = gson.fromJson(jsonGroups, jsonType);

			for (JsonGroupResponse item : algo)
			{
				GroupClass gc = new GroupClass();
				try
				{
					// An item is kept only when active parses to exactly 1. For example, active
					// "1" with id "7" and name "Work" yields a group with idWeb 7. An item with
					// active "0", or with an id like "x7", is dropped without affecting the
					// others.
					if (Integer.parseInt(item.active) == 1)
					{
						gc.setIdWeb(Integer.parseInt(item.id));
						gc.setName(item.name);
						result.add(gc);
					}
				}
				catch (Exception e)
				{

				}
			}


		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		cleanTransporte(transporte);
		return result;
	}

	/**
	 * Returns the contact ids in group gc, read from a comma-separated reply. Transport and parse
	 * failures become a plain Exception, except that a reply which is not a SoapPrimitive is only
	 * printed and produces an empty list. Example: "3,,7" gives [3, 7]. "3, 7" gives [3], because
	 * the second item keeps its leading space and fails Integer.parseInt.
	 */
	public static List<Integer> getGroupContacts(String kcode, String passwordEnc, GroupClass gc) throws Exception
	{

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_GROUP_CONTACTS_METHOD);
		else
			request =  new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_GROUP_CONTACTS_METHOD);

		//Kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		piPassword.setValue(Utils.SHA1(passwordEnc));

		//Group id
		PropertyInfo piIdGroup = new PropertyInfo();
		piIdGroup.name = "groupid";
		piIdGroup.type = PropertyInfo.STRING_CLASS;
		piIdGroup.setValue(gc.getIdWeb());

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piIdGroup);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_GROUP_CONTACTS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_GROUP_CONTACTS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = "";

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} 
		catch (ClassCastException e2)
		{
			e2.printStackTrace();
		}
		catch (Exception e2) 
		{
			e2.printStackTrace();
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		// The result is a Vector, whose methods are synchronized. An empty reply splits into one
		// blank item, which the trim check skips, so an empty reply gives an empty list.
		List<Integer> listInteger = new Vector<Integer>();			
		String[] data = response.split(",");
		for(String item: data) 
		{
			try
			{
				if (!item.trim().isEmpty())
					listInteger.add(Integer.parseInt(item));
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
			}
		}

		cleanTransporte(transporte);
		return listInteger;
	}



	/**
	 * Uploads the profile data under "xml" together with gid, kcode and the Utils.SHA1 password,
	 * and returns the reply unchanged. Transport and reply failures are rethrown as a bare
	 * Exception with no message or cause, so the original reason is not passed on. Exceptions from
	 * Utils.SHA1 propagate as thrown.
	 */
	public static String updateProfile(Context context, String kcode, String passwordEnc, String data, int isOld) throws Exception 
	{

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.UPDATE_PROFILE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.UPDATE_PROFILE_METHOD);

		String GID = Globals.getGID(context);

		//gid
		PropertyInfo piAnteriorKcode = new PropertyInfo();
		piAnteriorKcode.name = "gid";
		piAnteriorKcode.type = PropertyInfo.STRING_CLASS;
		piAnteriorKcode.setValue(GID);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		piPassword.setValue(Utils.SHA1(passwordEnc));

		//xml
		PropertyInfo piXml = new PropertyInfo();
		piXml.name = "xml";
		piXml.type = PropertyInfo.STRING_CLASS;

		piXml.setValue(data);

		//isold
		PropertyInfo piIsOld = new PropertyInfo();
		piIsOld.name = "isold";
		piIsOld.type = PropertyInfo.STRING_CLASS;

		// isOld goes out as its decimal text, so 1 becomes "1" and 0 becomes "0".
		piIsOld.setValue(String.valueOf(isOld));

		request.addProperty(piAnteriorKcode);
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piXml);
		request.addProperty(piIsOld);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.UPDATE_PROFILE_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.UPDATE_PROFILE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = "";

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}

	/**
	 * Changes the password and returns nothing, so success is simply the absence of an exception.
	 * oldpassword and newpassword are sent as given, without Utils.SHA1. A reply of "KO" throws a
	 * plain Exception. A first IOException surfaces as Exception, while failures on the retry
	 * surface as ConnectionException.
	 */
	public static void changePassword(String kcode, String passwordEnc, String newPassword) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CHANGE_PASSWORD_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CHANGE_PASSWORD_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "oldpassword";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(passwordEnc);

		//new password
		PropertyInfo piNewPassword = new PropertyInfo();
		piNewPassword.name = "newpassword";
		piNewPassword.type = PropertyInfo.STRING_CLASS;
		piNewPassword.setValue(newPassword);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piNewPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CHANGE_PASSWORD_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CHANGE_PASSWORD_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) {
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}
	}

	/**
	 * Returns the privacy list the server sends as a JSON array, parsed by Gson into
	 * JsonVisibilityResponse objects. A "KO" reply ends in a plain Exception, whether raised by
	 * the parse or by the check after it. An unreadable reply also throws, and an empty reply
	 * gives null from Gson, which is returned.
	 */
	public static ArrayList<JsonVisibilityResponse> getPrivacy(String kcode, String passwordEnc) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_PRIVACY_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_PRIVACY_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_PRIVACY_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_PRIVACY_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response;
		ArrayList<JsonVisibilityResponse> listPrivacy = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			Gson gson = new Gson();
			listPrivacy  = new ArrayList<JsonVisibilityResponse>();
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonVisibilityResponse>>(){}.getType();
			listPrivacy = gson.fromJson(response, jsonType);

		} catch (Exception e2) {
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		return listPrivacy;
	}

	/**
	 * Returns the JsonKCodeResponse list parsed from the JSON array reply. Failures of transport,
	 * reply or parse all end as a plain Exception, and an empty reply yields null from Gson. The
	 * list created at the start is replaced by the parse result on success.
	 */
	public static ArrayList<JsonKCodeResponse> getKCodes(String kcode, String passwordEnc) throws Exception
	{
		ArrayList<JsonKCodeResponse> result = new ArrayList<JsonKCodeResponse>();

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_KCODES_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_KCODES_METHOD);

		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_KCODES_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_KCODES_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response;
		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			Gson gson = new Gson();
			result  = new ArrayList<JsonKCodeResponse>();
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonKCodeResponse>>(){}.getType();
			result = gson.fromJson(response, jsonType);

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		return result;
	}

	/**
	 * Serializes data with Gson into a single JSON array string, sent under "activedata", and
	 * returns the reply unchanged. Transport and reply failures become a plain Exception, and no
	 * reply value is checked.
	 */
	public static String setKCodesActive(String kcode, String passwordEnc, ArrayList<JsonKCodeSender> data) throws Exception
	{
		Gson gson = new Gson();
		String jsonData = gson.toJson(data);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_KCODES_ACTIVE);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_KCODES_ACTIVE);


		//kcode
		PropertyInfo piUsername = new PropertyInfo();
		piUsername.name = "kcode";
		piUsername.type = PropertyInfo.STRING_CLASS;
		piUsername.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		PropertyInfo piJsonData = new PropertyInfo();
		piJsonData.name = "activedata";
		piJsonData.type = PropertyInfo.STRING_CLASS;
		piJsonData.setValue(jsonData);

		request.addProperty(piUsername);
		request.addProperty(piPassword);
		request.addProperty(piJsonData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_KCODES_ACTIVE, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_KCODES_ACTIVE, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}


	/**
	 * Returns the profile reply string as is. It throws a plain Exception when the call fails,
	 * when the reply cannot be read, or when the reply equals "KO".
	 */
	public static String getProfile(String kcode, String passwordEnc) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_PROFILE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_PROFILE_METHOD);

		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_PROFILE_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_PROFILE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		return response;
	}


	/**
	 * Sends privacy data and a comment along with gid, kcode and the Utils.SHA1 password. It
	 * returns normally on any reply except "KO", which throws a plain Exception, as do transport
	 * and reply failures.
	 */
	public static void changePrivacy(Context context, String kcode, String passwordEnc, String privacyData, String comment) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CHANGE_PRIVACY_METHOD);
		else
			request =  new SoapObject(Constants.SERVER_NAMESPACE, Constants.CHANGE_PRIVACY_METHOD);

		String GID = Globals.getGID(context);

		//gid
		PropertyInfo piIdAnteriorKcode = new PropertyInfo();
		piIdAnteriorKcode.name = "gid";
		piIdAnteriorKcode.type = PropertyInfo.STRING_CLASS;
		piIdAnteriorKcode.setValue(GID);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//privacy data
		PropertyInfo piXml = new PropertyInfo();
		piXml.name = "privacydata";
		piXml.type = PropertyInfo.STRING_CLASS;
		piXml.setValue(privacyData);

		//comment
		PropertyInfo piComment = new PropertyInfo();
		piComment.name = "comment";
		piComment.type = PropertyInfo.STRING_CLASS;
		piComment.setValue(comment);

		request.addProperty(piIdAnteriorKcode);
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piXml);
		request.addProperty(piComment);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CHANGE_PRIVACY_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{			
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CHANGE_PRIVACY_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}
	}


	/**
	 * Searches users by any non-empty filters and returns the parsed JsonUserResponse list, or
	 * null when the server answers "KO". Only the caller's lower-cased kcode identifies the
	 * caller; no password or GID is sent. A first IOException becomes ConnectionException, and
	 * other failures become a plain Exception.
	 */
	public static ArrayList<JsonUserResponse> globalSearch(String kcode, String searchKcode, String name, String surname, String mail, String phone, String company, String country) throws Exception
	{
		ArrayList<JsonUserResponse> users = new ArrayList<JsonUserResponse>();

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GLOBAL_SEARCH_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GLOBAL_SEARCH_METHOD);

		//kcode
		PropertyInfo piUsername = new PropertyInfo();
		piUsername.name = "kcode";
		piUsername.type = PropertyInfo.STRING_CLASS;
		piUsername.setValue(kcode.toLowerCase());

		request.addProperty(piUsername);

		// Filters that are null or empty are left out of the request entirely rather than sent
		// blank. With name "Ana" and everything else empty, the request carries only kcode and
		// name. The searched kcode is not lower-cased.
		if (searchKcode != null && !searchKcode.equals(""))
		{
			PropertyInfo piSearchKcode = new PropertyInfo();
			piSearchKcode.name = "searchkcode";
			piSearchKcode.type = PropertyInfo.STRING_CLASS;
			piSearchKcode.setValue(searchKcode);
			request.addProperty(piSearchKcode);
		}

		if (name != null && !name.equals(""))
		{
			PropertyInfo piName = new PropertyInfo();
			piName.name = "name";
			piName.type = PropertyInfo.STRING_CLASS;
			piName.setValue(name);
			request.addProperty(piName);
		}

		if (surname != null && !surname.equals(""))
		{
			PropertyInfo piSurname = new PropertyInfo();
			piSurname.name = "surname";
			piSurname.type = PropertyInfo.STRING_CLASS;
			piSurname.setValue(surname);
			request.addProperty(piSurname);
		}

		if (mail != null && !mail.equals(""))
		{
			PropertyInfo piMail = new PropertyInfo();
			piMail.name = "mail";
			piMail.type = PropertyInfo.STRING_CLASS;
			piMail.setValue(mail);
			request.addProperty(piMail);
		}

		if (phone != null && !phone.equals(""))
		{
			PropertyInfo piPhone = new PropertyInfo();
			piPhone.name = "phone";
			piPhone.type = PropertyInfo.STRING_CLASS;
			piPhone.setValue(phone);
			request.addProperty(piPhone);
		}

		if (company != null && !company.equals(""))
		{
			PropertyInfo piCompany = new PropertyInfo();
			piCompany.name = "company";
			piCompany.type = PropertyInfo.STRING_CLASS;
			piCompany.setValue(company);
			request.addProperty(piCompany);
		}

		if (country != null && !country.equals(""))
		{
			PropertyInfo piCountry = new PropertyInfo();
			piCountry.name = "country";
			piCountry.type = PropertyInfo.STRING_CLASS;
			piCountry.setValue(country);
			request.addProperty(piCountry);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;

		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GLOBAL_SEARCH_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GLOBAL_SEARCH_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			String response = resultSoap.toString();

			// The return inside the try still passes through the finally, so the transport is
			// disconnected on this path too.
			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				return null;
			}

			Gson gson = new Gson();
			users  = new ArrayList<JsonUserResponse>();
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonUserResponse>>(){}.getType();
			users = gson.fromJson(response, jsonType);

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return users;
	}


	/**
	 * Asks whether kcode, lower-cased, is free and returns the reply string. "KO" and every
	 * failure throw a plain Exception, so only non-"KO" replies reach the caller.
	 */
	public static String isKCodeFree(String kcode) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.IS_KCODE_FREE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.IS_KCODE_FREE_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		request.addProperty(piKcode);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.IS_KCODE_FREE_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.IS_KCODE_FREE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		return response;
	}


	/**
	 * Asks for alternatives to a wanted kcode and returns them as a list of strings, for example
	 * ["ana1","ana2"] gives two entries. The previous kcode is lower-cased but the new one is sent
	 * as typed. A reply of "0" throws Exception. A reply that is not a JSON string array fails in
	 * Gson outside any catch, so Gson's own exception reaches the caller.
	 */
	public static List<String> suggestedKCodes(String prevKcode, String kcode, Integer numSugg) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SUGGESTED_KCODES_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SUGGESTED_KCODES_METHOD);

		//prevKcode
		PropertyInfo piPrevKcode = new PropertyInfo();
		piPrevKcode.name = "autokcode";
		piPrevKcode.type = PropertyInfo.STRING_CLASS;
		piPrevKcode.setValue(prevKcode.toLowerCase());

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "newkcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode);

		request.addProperty(piPrevKcode);
		request.addProperty(piKcode);

		// numSugg goes out as its decimal text, so 5 becomes "5". When numSugg is null, the
		// request carries no numsug property at all.
		if (numSugg != null)
		{
			PropertyInfo piNumSugg = new PropertyInfo();
			piNumSugg.name = "numsug";
			piNumSugg.type = PropertyInfo.STRING_CLASS;
			piNumSugg.setValue(String.valueOf(numSugg));

			request.addProperty(piNumSugg);
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SUGGESTED_KCODES_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SUGGESTED_KCODES_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new ConnectionException();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("0"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		Gson gson = new Gson();
		ArrayList<String> list  = new ArrayList<String>();
		java.lang.reflect.Type jsonType = new TypeToken<ArrayList<String>>(){}.getType();
		list = gson.fromJson(response, jsonType);

		return list;
	}


	/**
	 * Reserves kcode in place of prevKcode, both sent exactly as given (suggestedKCodes
	 * lower-cases its prevKcode), and returns the reply. A reply of "0" and every failure throw a
	 * plain Exception.
	 */
	public static String kcodeReservation(String prevKcode, String kcode) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.KCODE_RESERVATION_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.KCODE_RESERVATION_METHOD);

		//prevKcode
		PropertyInfo piPrevKcode = new PropertyInfo();
		piPrevKcode.name = "autokcode";
		piPrevKcode.type = PropertyInfo.STRING_CLASS;
		piPrevKcode.setValue(prevKcode);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "newkcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode);

		request.addProperty(piPrevKcode);
		request.addProperty(piKcode);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.KCODE_RESERVATION_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.KCODE_RESERVATION_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("0"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}

		return response;
	}


	/**
	 * Reports a completed purchase of kcode, lower-cased, together with token, and returns the
	 * reply unchanged. There is no check for "KO" or "0", so the caller has to interpret the
	 * reply.
	 */
	public static String kcodeBuySuccess(String kcode, String token) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.KCODE_BUY_SUCCESS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.KCODE_BUY_SUCCESS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "newkcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//token
		PropertyInfo piToken = new PropertyInfo();
		piToken.name = "token";
		piToken.type = PropertyInfo.STRING_CLASS;
		piToken.setValue(token);

		request.addProperty(piKcode);
		request.addProperty(piToken);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.KCODE_BUY_SUCCESS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.KCODE_BUY_SUCCESS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}


	/**
	 * Adds a contact for userId and returns the reply. xml is parsed with LxCard.fromXML before
	 * the request is built. The property named "xml" carries not that text but the identifier read
	 * from the parsed card. It is added only when the card exists and the identifier is non-null
	 * and non-blank; otherwise the request carries only kcode, password and userid.
	 */
	public static String addContact(String kcode, String passwordEnc, String userId, String xml) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.ADD_CONTACT_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.ADD_CONTACT_METHOD);

		LxCard lxCard = LxCard.fromXML(xml);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//user id
		PropertyInfo piUserId = new PropertyInfo();
		piUserId.name = "userid";
		piUserId.type = PropertyInfo.STRING_CLASS;
		piUserId.setValue(userId);

		//request
		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piUserId);

		// The identifier is checked after trim but sent untrimmed, so surrounding spaces in a
		// non-blank value reach the server.
		if (lxCard != null && lxCard.getKylookId() != null && !TextUtils.isEmpty(lxCard.getKylookId().trim()))
		{
			//xml
			PropertyInfo piXml = new PropertyInfo();
			piXml.name = "xml";
			piXml.type = PropertyInfo.STRING_CLASS;
			piXml.setValue(lxCard.getKylookId());

			//request
			request.addProperty(piXml);
		}


		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.ADD_CONTACT_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{

			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.ADD_CONTACT_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}

	/**
	 * Returns the caller's own requests as JsonRequestResponse objects. A null primitive, or a
	 * reply equal to "EOF" with its double quotes included, yields an empty list without parsing.
	 * Other replies go to Gson only after the finally has disconnected the transport. A malformed
	 * body therefore throws Gson's own exception rather than the plain Exception used inside the
	 * try.
	 */
	public static List<JsonRequestResponse> getMyRequests(String kcode, String passwordEnc) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_MY_REQUESTS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_MY_REQUESTS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MY_REQUESTS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MY_REQUESTS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		ArrayList<JsonRequestResponse> listRequests = new ArrayList<JsonRequestResponse>();


		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			if (resultSoap != null)
			{
				// The comparison includes the quote characters, so a bare EOF without quotes is
				// passed on to Gson like any other body.
				if (resultSoap.toString().equals("\"EOF\""))
					return listRequests;

				response = resultSoap.toString();
			}
			else
				return listRequests;

		} catch (Exception e2) {
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		Gson gson = new Gson();
		listRequests  = new ArrayList<JsonRequestResponse>();
		java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonRequestResponse>>(){}.getType();
		listRequests = gson.fromJson(response, jsonType);

		return listRequests;
	}



	/**
	 * Returns requests addressed to the caller, using a memory cache in Globals. When a cached
	 * list exists and was stored less than CACHED_TIME milliseconds ago, it is returned with no
	 * network call. Example: with CACHED_TIME 30000 and a fetch 10 seconds ago, the cached list
	 * comes back; at 31 seconds a new request is sent. Only a successful parse refreshes the list
	 * and its timestamp, so an "EOF" reply returns an empty list and leaves the cache as it was.
	 */
	public static List<JsonRequestResponse> getExternalRequests(String kcode, String passwordEnc, Long CACHED_TIME) throws Exception
	{
		if (Globals.lastExternalRequestResponse != null
				&& (System.currentTimeMillis() - Globals.lastExternalRequestTs < CACHED_TIME))
			return Globals.lastExternalRequestResponse;

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_EXTERNAL_REQUESTS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_EXTERNAL_REQUESTS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_EXTERNAL_REQUESTS_METHOD, envelope);
		}
		catch(IOException e)
		{
			// A transport failure on the first attempt falls back to the cached list whatever its
			// age. That value is null if nothing was ever fetched. Failures on the retry throw
			// instead.
			return Globals.lastExternalRequestResponse;
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_EXTERNAL_REQUESTS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		ArrayList<JsonRequestResponse> listRequests = new ArrayList<JsonRequestResponse>();

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			if (resultSoap != null)
			{
				if (resultSoap.toString().equals("\"EOF\""))
					return listRequests;

				response = resultSoap.toString();
			}
			else
				return listRequests;

		} catch (Exception e2) {
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		Gson gson = new Gson();
		Type jsonType = new TypeToken<ArrayList<JsonRequestResponse>>(){}.getType();
		// If the body is not a JSON array of requests, the failure is printed and rethrown, and
		// the previous cache is left untouched.
		try{
			listRequests  = gson.fromJson(response, jsonType);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}

		// The timestamp is taken after parsing, so the cache window starts when the new list
		// became available rather than when the request was sent.
		Globals.lastExternalRequestResponse = listRequests;
		Globals.lastExternalRequestTs = System.currentTimeMillis();

		return listRequests;
	}




	/**
	 * Creates a request from the caller to iduserTo, sending userId under the property
	 * "kcodetoshare", and returns the reply unchanged. Transport and reply failures throw a plain
	 * Exception, and no reply value is treated as an error.
	 */
	public static String sendRequest(String kcode, String passwordEnc, String iduserTo, String userId) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CREATE_REQUEST_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CREATE_REQUEST_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//iduserto
		PropertyInfo piIduserTo = new PropertyInfo();
		piIduserTo.name = "iduserto";
		piIduserTo.type = PropertyInfo.STRING_CLASS;
		piIduserTo.setValue(iduserTo);

		//kcode to share
		PropertyInfo piUserId = new PropertyInfo();
		piUserId.name = "kcodetoshare";
		piUserId.type = PropertyInfo.STRING_CLASS;
		piUserId.setValue(userId);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piIduserTo);
		request.addProperty(piUserId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_REQUEST_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CREATE_REQUEST_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new Exception();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}


	/**
	 * Deletes one of the caller's requests by idRequest and returns normally unless the reply is
	 * "KO" or "0", both of which throw a plain Exception. A first IOException becomes Exception,
	 * and failures on the retry become ConnectionException.
	 */
	public static void deleteMyRequest(String kcode, String passwordEnc, String idRequest) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DELETE_MY_REQUEST_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DELETE_MY_REQUEST_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//idRequest
		PropertyInfo piIdRequest = new PropertyInfo();
		piIdRequest.name = "idrequest";
		piIdRequest.type = PropertyInfo.STRING_CLASS;
		piIdRequest.setValue(idRequest);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piIdRequest);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_MY_REQUEST_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DELETE_MY_REQUEST_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO") || response.equals("0"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}
	}


	/**
	 * Rejects an incoming request by idRequest with the same checks as deleteMyRequest: "KO" or
	 * "0" throws, and any other reply counts as success.
	 */
	public static void rejectExternalRequest(String kcode, String passwordEnc, String idRequest) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.REJECT_EXTERNAL_REQUEST_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.REJECT_EXTERNAL_REQUEST_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//idRequest
		PropertyInfo piIdRequest = new PropertyInfo();
		piIdRequest.name = "idrequest";
		piIdRequest.type = PropertyInfo.STRING_CLASS;
		piIdRequest.setValue(idRequest);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piIdRequest);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.REJECT_EXTERNAL_REQUEST_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.REJECT_EXTERNAL_REQUEST_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO") || response.equals("0"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}
	}


	/**
	 * Accepts the request from iduserFrom, sharing userId. Unlike the other methods here, kcode
	 * and userId are upper-cased before sending. A reply of "KO" or "0" throws a plain Exception,
	 * and any other reply counts as success.
	 */
	public static void confirmExternalRequest(String kcode, String passwordEnc, String iduserFrom, String userId) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.CONFIRM_REQUEST_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.CONFIRM_REQUEST_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toUpperCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//iduserfrom
		PropertyInfo piIduserFrom = new PropertyInfo();
		piIduserFrom.name = "iduserfrom";
		piIduserFrom.type = PropertyInfo.STRING_CLASS;
		piIduserFrom.setValue(iduserFrom);

		//kcode to share
		PropertyInfo piUserId = new PropertyInfo();
		piUserId.name = "kcodetoshare";
		piUserId.type = PropertyInfo.STRING_CLASS;
		piUserId.setValue(userId.toUpperCase());

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piIduserFrom);
		request.addProperty(piUserId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.CONFIRM_REQUEST_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CONFIRM_REQUEST_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}
		catch (Exception e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.CONFIRM_REQUEST_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (response.equals("KO") || response.equals("0"))
		{
			cleanTransporte(transporte);
			throw new Exception();
		}
	}



	/**
	 * Returns suggestions parsed from a JSON array into JsonSuggestionResponse objects, or null
	 * when the reply is "0". A "KO" reply or any failure throws a plain Exception. The Exception
	 * thrown for "KO" inside the try is caught below and replaced by a new bare one.
	 */
	public static List<JsonSuggestionResponse> getSuggestions(String kcode, String passwordEnc) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_SUGGESTIONS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_SUGGESTIONS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		request.addProperty(piKcode);
		request.addProperty(piPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_SUGGESTIONS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_SUGGESTIONS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		List<JsonSuggestionResponse> result = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response =  resultSoap.toString();

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			if (response.equals("0"))
			{
				cleanTransporte(transporte);
				return null;
			}

			Gson gson = new Gson();
			Type jsonType = new TypeToken<ArrayList<JsonSuggestionResponse>>(){}.getType();
			result = gson.fromJson(response, jsonType);

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return result;
	}



	/**
	 * Sends type under the property "getsuggestions" and returns the reply parsed as a list of
	 * string arrays. For example, [["a","b"],["c"]] gives two arrays of lengths 2 and 1. A reply
	 * of "0" returns null; "KO" and failures throw a plain Exception.
	 */
	public static ArrayList<String[]> getDuplications(String kcode, String passwordEnc, String type) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_DUPLICATIONS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_DUPLICATIONS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//suggestions
		PropertyInfo piSugg = new PropertyInfo();
		piSugg.name = "getsuggestions";
		piSugg.type = PropertyInfo.STRING_CLASS;
		piSugg.setValue(type);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piSugg);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_DUPLICATIONS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_DUPLICATIONS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		ArrayList<String[]> result = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response =  resultSoap.toString();

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			if (response.equals("0"))
			{
				cleanTransporte(transporte);
				return null;
			}

			Gson gson = new Gson();
			Type jsonType = new TypeToken<ArrayList<String[]>>(){}.getType();
			result = gson.fromJson(response, jsonType);

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return result;
	}


	/**
	 * Uploads the device's accounts as a JSON array and returns "OK", another non-"0" reply, or
	 * null. Null covers a send skipped as a repeat, a first-attempt IOException, a "KO" or
	 * unreadable reply, and a "0" reply. Failures on the retry throw ConnectionException. When
	 * Globals.isLogout is set it returns an empty string before doing anything.
	 */
	public static String processDeviceAccounts(Context context, String kcode, String passwordEnc, 
			ArrayList<JsonAccountResponse> data, Boolean fromService) throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException {

		if (Globals.isLogout)
			return "";

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.PROCESS_DEVICE_ACCOUNTS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.PROCESS_DEVICE_ACCOUNTS_METHOD);

		Gson gson = new Gson();
		String jsonData = gson.toJson(data);

		if (!fromService)
		{
			// Comprobación de ultima escritura para abortar envío repetido
			// Obtenemos el anterior del cached (no confundir con kcodes anterior....)
			String jsonDataAnterior = PreferencesHelper.getAccountsAnterior(context);
			// The repeat check runs only when fromService is false; calls with fromService true
			// always send. Two calls whose data serializes to the same string, such as the same
			// accounts in the same order, match, and the second is skipped.
			if (jsonDataAnterior != null && jsonData.equals(jsonDataAnterior))
			{
				// Atención, retornamos null para indicar que se abortó
				Log.d("Process Device Account", "Envío repetido abortado");
				return null;
			}
		}

		String GID = Globals.getGID(context);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);


		PropertyInfo piData = new PropertyInfo();
		piData.name = "jsonaccounts";
		piData.type = PropertyInfo.STRING_CLASS;
		piData.setValue(jsonData);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.PROCESS_DEVICE_ACCOUNTS_METHOD, envelope);
		}
		catch(IOException e)
		{
			return null;
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.PROCESS_DEVICE_ACCOUNTS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = "";
		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("OK"))
			{
				//Nos salvamos definitivamente la última lectura buena
				PreferencesHelper.setAccountsAnterior(context, jsonData);
				return response;
			}

			// Throwing here routes "KO" into the catch below, which logs kcode, GID and the full
			// JSON payload and returns null.
			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			if (!response.equals("0"))
				return response;

			cleanTransporte(transporte);
		}
		catch (Exception e) {
			Log.e("EXCEPTION", "Error en envio de cuentas de dispositivo KCODE=" + kcode.toLowerCase() + ",GID=" + Globals.getGID(context) + " data=" + jsonData + "\n ERROR:" + e.getMessage() + " CAUSE: " + (e.getCause() != null ? e.getCause().getMessage() : null), e);
			cleanTransporte(transporte);
			return null;
		} finally {
			cleanTransporte(transporte);
		}
		return null;
	}

	/**
	 * Asks about the batch identified by tsId and returns any reply other than "KO" as is, while
	 * "KO" returns null. If the reply cannot be read as a primitive, the error is logged and "0",
	 * the initial value of response, is returned. Transport failures throw: a first IOException as
	 * Exception, retry failures as ConnectionException.
	 */
	public static String isBatchInProcess(Context context, String kcode, String passwordEnc, String tsId) throws Exception{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.BATCH_IN_PROCESS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.BATCH_IN_PROCESS_METHOD);


		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(Globals.getGID(context));

		//timestamp id
		PropertyInfo piData = new PropertyInfo();
		piData.name = "tsid";
		piData.type = PropertyInfo.STRING_CLASS;
		piData.setValue(tsId);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.BATCH_IN_PROCESS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new Exception();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.BATCH_IN_PROCESS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = "0";
		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (!response.equals("KO"))
				return response;

			cleanTransporte(transporte);
		}
		catch (Exception e) {
			Log.e("EXCEPTION", e.getMessage(), e);
			return response;
		} finally {
			cleanTransporte(transporte);
		}

		return null;
	}


	/**
	 * Sends the given accounts as JSON with the supplied GID and returns the account list the
	 * server replies with, or null for a reply of "0". A "KO" reply or any failure throws a plain
	 * Exception. Globals.lastMasterCall is stamped before the request is built, so it records the
	 * attempt even when the call fails.
	 */
	public static ArrayList<JsonAccountResponse> getMasterAccounts(String kcode, String passwordEnc, String GID,
			ArrayList<JsonAccountResponse> data) throws Exception {

		Log.d("Master Accounts", "Llamamos a getMasterAccounts");
		Globals.lastMasterCall = System.currentTimeMillis();

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_MASTER_ACCOUNTS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_MASTER_ACCOUNTS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid ";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		Gson gson = new Gson();
		String jsonAccounts = gson.toJson(data);

		PropertyInfo piData = new PropertyInfo();
		piData.name = "jsonaccounts";
		piData.type = PropertyInfo.STRING_CLASS;
		piData.setValue(jsonAccounts);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MASTER_ACCOUNTS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MASTER_ACCOUNTS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		try {

			// The reply is read, compared and parsed inside one try, so the Exception thrown for
			// "KO" and any Gson failure are both caught below and replaced by a new bare
			// Exception.
			String response = ((SoapPrimitive) envelope.getResponse()).toString();
			if (response.equals("KO")) {
				cleanTransporte(transporte);
				throw new Exception();
			}
			if (response.equals("0")) {
				cleanTransporte(transporte);
				return null;
			}
			gson = new Gson();
			Type jsonType = new TypeToken<ArrayList<JsonAccountResponse>>() {
			}.getType();
			return gson.fromJson(response, jsonType);
		} catch (Exception e2) {
			throw new Exception();
		} finally {
			cleanTransporte(transporte);
		}
	}


	/**
	 * Sends one Feedback object under "info", serialized by Gson and wrapped in square brackets to
	 * form a one-element JSON array. A null kcode is replaced by the literal "null_kcode", so a
	 * missing kcode does not fail on toLowerCase. The GID is reset and re-read as in
	 * getDeviceActive, and failures map as there.
	 */
	public static String setUserFeedback(Context context, String kcode, String passwordEnc, Feedback feedback) throws ConnectionException
	{
		String response = null;

		Globals.setGID(null);

		String GID = Globals.getGID(context);

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_USER_FEEDBACK_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_USER_FEEDBACK_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;

		if (kcode != null)
			piKcode.setValue(kcode.toLowerCase());
		else
			piKcode.setValue("null_kcode");

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;


		try 
		{
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}


		//gid
		PropertyInfo piGid = new PropertyInfo();
		piGid.name = "gid";
		piGid.type = PropertyInfo.STRING_CLASS;
		piGid.setValue(GID);

		//feedback
		Gson gson = new Gson();
		String data = gson.toJson(feedback, Feedback.class);

		PropertyInfo piData = new PropertyInfo();
		piData.name = "info";
		piData.type = PropertyInfo.STRING_CLASS;
		// For example, Gson output {...} becomes [{...}]. setDeviceLog wraps its message the same
		// way.
		piData.setValue("[" + data + "]");

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGid);
		request.addProperty(piData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_USER_FEEDBACK_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_USER_FEEDBACK_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}


	/**
	 * Sends the culture code, such as the upper-cased language login passes, and returns the reply
	 * unchanged. Transport failures give ConnectionException, while a second parse failure or an
	 * unreadable reply gives a plain Exception.
	 */
	public static String setCulture(String kcode, String passwordEnc, String culture) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_CULTURE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_CULTURE_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//culture
		PropertyInfo piCulture = new PropertyInfo();
		piCulture.name = "culture";
		piCulture.type = PropertyInfo.STRING_CLASS;
		piCulture.setValue(culture);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piCulture);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_CULTURE_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_CULTURE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		} catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}


	/**
	 * Sends one JsonErrorMessage, wrapped in brackets as in setUserFeedback, and returns the
	 * reply. A null message returns "OK" without contacting the server. Anything the outer catch
	 * receives is printed and swallowed, and the method then returns response, which is still an
	 * empty string at that point. A second parse failure returns "KO".
	 */
	public static String setDeviceLog(Context context, String kcode, String passwordEnc, JsonErrorMessage message) throws ConnectionException
	{
		String response = "";

		if (message == null)
			return "OK";

		try
		{

			Globals.setGID(null);

			String GID = Globals.getGID(context);

			//log message
			Gson gson = new Gson();
			String data = gson.toJson(message, JsonErrorMessage.class);

			SoapObject request = null;
			if (Constants.SSL)
				request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DEVICE_LOG_METHOD);
			else
				request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DEVICE_LOG_METHOD);

			//kcode
			PropertyInfo piKcode = new PropertyInfo();
			piKcode.name = "kcode";
			piKcode.type = PropertyInfo.STRING_CLASS;
			piKcode.setValue(kcode.toLowerCase());

			//password
			PropertyInfo piPassword = new PropertyInfo();
			piPassword.name = "password";
			piPassword.type = PropertyInfo.STRING_CLASS;


			try 
			{
				String password = Utils.SHA1(passwordEnc);

				piPassword.setValue(password);
			} 
			catch (NoSuchAlgorithmException e) 
			{

				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}


			//gid
			PropertyInfo piGid = new PropertyInfo();
			piGid.name = "gid";
			piGid.type = PropertyInfo.STRING_CLASS;
			piGid.setValue(GID);

			PropertyInfo piData = new PropertyInfo();
			piData.name = "info";
			piData.type = PropertyInfo.STRING_CLASS;
			piData.setValue("[" + data + "]");

			request.addProperty(piKcode);
			request.addProperty(piPassword);
			request.addProperty(piGid);
			request.addProperty(piData);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			HttpTransportSE transporte = getTransporte();
			transporte.debug = true;
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_LOG_METHOD, envelope);
			}
			catch(IOException e)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e)
			{
				try
				{
					transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_LOG_METHOD, envelope);
				}
				catch(IOException e1)
				{
					throw new ConnectionException();
				}
				catch(XmlPullParserException e1)
				{
					return "KO";
				}
			}


			try
			{
				SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
				response = resultSoap.toString();

			}
			catch (Exception e2) 
			{
				throw new ConnectionException();
			}

			cleanTransporte(transporte);
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		return response;
	}



	/**
	 * Asks the server to remove a device whose GID comes from Utils.generateUniqueIdOld() rather
	 * than Globals.getGID, although the cached GID is still reset. It returns the reply, an empty
	 * string on an SSL failure, or "KO" after two parse failures. Other transport or reply
	 * failures throw ConnectionException.
	 */
	public static String removeDevice(Context context, String kcode, String passwordEnc) throws ConnectionException
	{
		String response = null;

		Globals.setGID(null);

		String GID = Utils.generateUniqueIdOld();

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.DEVICE_REMOVE_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.DEVICE_REMOVE_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		try 
		{
			String password = Utils.SHA1(passwordEnc);

			piPassword.setValue(password);
		} 
		catch (NoSuchAlgorithmException e) 
		{

			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}


		PropertyInfo piId = new PropertyInfo();
		piId.name = "gid";
		piId.type = PropertyInfo.STRING_CLASS;
		piId.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			
			transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_REMOVE_METHOD, envelope);
        }
		catch(SSLException ssle){
			Log.e("Kylook/ContactsManager", ssle.getMessage(), ssle);
			return "";
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.DEVICE_REMOVE_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				return "KO";
			}
		}

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

		}
		catch (Exception e2) 
		{
			Log.e("Kylook/ContactsManager", e2.getMessage(), e2);
			throw new ConnectionException();
		}

		cleanTransporte(transporte);

		return response;
	}

	/**
	 * Reads the status for GID as a JSON array and returns its first JsonComStatusResponse, or
	 * null when the array is empty or Gson yields null. A "KO" reply and failures throw a plain
	 * Exception, and elements after the first are ignored.
	 */
	public static JsonComStatusResponse getComStatus(String kcode, String passwordEnc, String GID)
			throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_COM_STATUS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_COM_STATUS_METHOD);


		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_COM_STATUS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_COM_STATUS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		ArrayList<JsonComStatusResponse> comStatusList = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			Gson gson = new Gson();
			comStatusList  = new ArrayList<JsonComStatusResponse>();
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonComStatusResponse>>(){}.getType();
			comStatusList = gson.fromJson(response, jsonType);

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (comStatusList != null && comStatusList.size() > 0)
			return comStatusList.get(0);

		return null;
	}


	/**
	 * Creates a new transport for each call, with a 60000 ms timeout. With Constants.SSL set, it
	 * is an HttpsTransportSE on port 443, with SHORT_NAMESPACE as host and SHORT_POST_NAMESPACE as
	 * path. Otherwise it is a plain HttpTransportSE whose URL is SERVER_NAMESPACE followed by
	 * SHORT_POST_NAMESPACE. Setting http.keepAlive to false changes a process-wide system
	 * property, so it also affects HttpURLConnection use elsewhere in the app.
	 */
	public static HttpTransportSE getTransporte()
	{
		System.setProperty("http.keepAlive", "false");
		if (Constants.SSL)
			return  new HttpsTransportSE(Constants.SHORT_NAMESPACE, 443, Constants.SHORT_POST_NAMESPACE, 60000);
		else 
			return new HttpTransportSE(Constants.SERVER_NAMESPACE + Constants.SHORT_POST_NAMESPACE, 60000);
	}

	/**
	 * Disconnects the transport's service connection. Any exception is logged and swallowed, so
	 * calling it from a finally block or more than once does not replace the caller's result or
	 * exception.
	 */
	public static void cleanTransporte(HttpTransportSE transporte)
	{
		try
		{
			transporte.getServiceConnection().disconnect();
		}
		catch (Exception ex) {
			Log.e("Kylook/ContactsManager", "cleanTransporte ERROR", ex);
		}
	}

	/**
	 * Fetches help entries for the stored language, sent exactly as PreferencesHelper.getLanguage
	 * returns it (without login's "unknown" fallback), plus the caller's json string. It returns
	 * the parsed list, or null when the list is empty or absent, and throws a plain Exception on
	 * "KO" or failure.
	 */
	public static ArrayList<JsonHelpResponse> getHelp(String kcode, String passwordEnc, String json, Context context) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_HELPS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_HELPS_METHOD);


		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//Lang
		PropertyInfo piLang = new PropertyInfo();
		piLang.name = "lang";
		piLang.type = PropertyInfo.STRING_CLASS;
		piLang.setValue(PreferencesHelper.getLanguage(context));

		//Json
		PropertyInfo piJson = new PropertyInfo();
		piJson.name = "json";
		piJson.type = PropertyInfo.STRING_CLASS;
		piJson.setValue(json);


		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piLang);
		request.addProperty(piJson);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_HELPS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_HELPS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response = null;
		ArrayList<JsonHelpResponse> infoList = null;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			Gson gson = new Gson();
			infoList  = new ArrayList<JsonHelpResponse>();
			java.lang.reflect.Type jsonType = new TypeToken<ArrayList<JsonHelpResponse>>(){}.getType();
			infoList = gson.fromJson(response, jsonType);

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		if (infoList != null && infoList.size() > 0)
			return infoList;

		return null;
	}


	/**
	 * Sends the SIM serial from Globals.getSimSerialNumber with kcode, password and GID, and
	 * returns the reply unchanged. Replies of "KO" or "ERROR" throw a plain Exception. Transport
	 * failures throw ConnectionException or Exception, as in the other methods.
	 */
	public static String getSimStatus(String kcode, String passwordEnc, String GID, Context context) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_SIM_STATUS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_SIM_STATUS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		//simserial
		PropertyInfo piSim = new PropertyInfo();
		piSim.name = "simserial";
		piSim.type = PropertyInfo.STRING_CLASS;
		piSim.setValue(Globals.getSimSerialNumber(context));

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piSim);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_SIM_STATUS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_SIM_STATUS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("KO") || response.equals("ERROR"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}
		}
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}


	/**
	 * Uses the same request and reply handling as getSimStatus but targets SET_SIM_STATUS_METHOD,
	 * so only the server-side method differs.
	 */
	public static String setSimStatus(String kcode, String passwordEnc, String GID, Context context) throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_SIM_STATUS_METHOD);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_SIM_STATUS_METHOD);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;

		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		//simserial
		PropertyInfo piSim = new PropertyInfo();
		piSim.name = "simserial";
		piSim.type = PropertyInfo.STRING_CLASS;
		piSim.setValue(Globals.getSimSerialNumber(context));

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piSim);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_SIM_STATUS_METHOD, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_SIM_STATUS_METHOD, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("KO") || response.equals("ERROR"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}
		}
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return response;
	}

	/**
	 * Uploads the contacts-accounts data as JSON with the current GID. It works like
	 * processDeviceAccounts without the repeat check or saved snapshot. It returns an empty string
	 * when Globals.isLogout is set, and null on a first IOException or on a "KO", "0" or
	 * unreadable reply. Retry failures throw ConnectionException; any other reply, "OK" included,
	 * is returned.
	 */
	public static String setDeviceContactsAccounts(Context context, String kcode, String passwordEnc, ArrayList<JsonContactsAccountsResponse> data) 
			throws ConnectionException, UnsupportedEncodingException, NoSuchAlgorithmException {

		if (Globals.isLogout)
			return "";

		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.SET_DEVICE_CONTACTS_ACCOUNTS);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.SET_DEVICE_CONTACTS_ACCOUNTS);

		Gson gson = new Gson();
		String jsonData = gson.toJson(data);

		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		// The GID is read from Globals here without the setGID(null) reset some other methods
		// apply first.
		piGID.setValue(Globals.getGID(context));

		PropertyInfo piData = new PropertyInfo();
		piData.name = "jsonaccounts";
		piData.type = PropertyInfo.STRING_CLASS;
		piData.setValue(jsonData);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);
		request.addProperty(piData);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_DEVICE_CONTACTS_ACCOUNTS, envelope);
		}
		catch(IOException e)
		{
			return null;
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.SET_DEVICE_CONTACTS_ACCOUNTS, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new ConnectionException();
			}
		}

		String response = "";
		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("OK"))
			{
				return response;
			}

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

			if (!response.equals("0"))
				return response;

			cleanTransporte(transporte);
		}
		catch (Exception e) {
			Log.e("EXCEPTION", "Error en setDeviceContactsAccounts KCODE=" + kcode.toLowerCase() + ",GID=" + Globals.getGID(context) + " data=" + jsonData + "\n ERROR:" + e.getMessage() + " CAUSE: " + (e.getCause() != null ? e.getCause().getMessage() : null), e);
			cleanTransporte(transporte);
			return null;
		} finally {
			cleanTransporte(transporte);
		}
		return null;
	}



	/**
	 * Reads a number for GID and returns it as an Integer. A "KO" reply and failures throw a plain
	 * Exception. The conversion happens after the try, so a non-numeric reply such as "abc" throws
	 * NumberFormatException directly, while "12" returns 12.
	 */
	public static Integer getMyPayate(String kcode, String passwordEnc, String GID)
			throws Exception
	{
		SoapObject request = null;
		if (Constants.SSL)
			request = new SoapObject(Constants.SERVER_NAMESPACE_SSL, Constants.GET_MY_PAYRATE);
		else
			request = new SoapObject(Constants.SERVER_NAMESPACE, Constants.GET_MY_PAYRATE);


		//kcode
		PropertyInfo piKcode = new PropertyInfo();
		piKcode.name = "kcode";
		piKcode.type = PropertyInfo.STRING_CLASS;
		piKcode.setValue(kcode.toLowerCase());

		//password
		PropertyInfo piPassword = new PropertyInfo();
		piPassword.name = "password";
		piPassword.type = PropertyInfo.STRING_CLASS;
		piPassword.setValue(Utils.SHA1(passwordEnc));

		//gid
		PropertyInfo piGID = new PropertyInfo();
		piGID.name = "gid";
		piGID.type = PropertyInfo.STRING_CLASS;
		piGID.setValue(GID);

		request.addProperty(piKcode);
		request.addProperty(piPassword);
		request.addProperty(piGID);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE transporte = getTransporte();
		transporte.debug = true;
		try
		{
			transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MY_PAYRATE, envelope);
		}
		catch(IOException e)
		{
			throw new ConnectionException();
		}
		catch(XmlPullParserException e)
		{
			try
			{
				transporte.call(Constants.SERVER_NAMESPACE + Constants.GET_MY_PAYRATE, envelope);
			}
			catch(IOException e1)
			{
				throw new ConnectionException();
			}
			catch(XmlPullParserException e1)
			{
				throw new Exception();
			}
		}

		String response;

		try
		{
			SoapPrimitive resultSoap = (SoapPrimitive)envelope.getResponse();
			response = resultSoap.toString();

			if (response.equals("KO"))
			{
				cleanTransporte(transporte);
				throw new Exception();
			}

		} 
		catch (Exception e2) 
		{
			throw new Exception();
		}
		finally
		{
			cleanTransporte(transporte);
		}

		return Integer.valueOf(response);
	}

	// Rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Because T is erased, the cast checks nothing at run time and the throwable leaves with
		// its own type. With RuntimeException given for T at the call site, the compiler asks for
		// no throws clause, so checked exceptions pass through undeclared.
		throw (T) thrown;
	}

}
