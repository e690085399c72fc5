package com.welviren.kcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.kylook.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.welviren.kcode.classes.LxCard;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers shared by the screens, the storage and the web services.
 */
public class Utils {

	/** Request codes of the pickers; the screens' onActivityResult read them back. */
	private static final int REQUEST_GALLERY = 0;
	private static final int REQUEST_CAMERA = 1;

	/** File that openCamera asks the camera to write; read back on the camera result. */
	public static Uri photoURI;

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes of text (40 characters). The server holds the raw
	 * password and compares this digest with its own.
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16));
			hex.append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	/**
	 * A password may only hold letters without accents (a-z, A-Z), digits and the printable ASCII
	 * symbols, with no spaces: every character must lie between '!' and '~'. The strings
	 * password_characters and sorry_your_current_password_contains_invalid_character say so.
	 */
	public static boolean checkPassword(String password) {
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (c < '!' || c > '~')
				return false;
		}
		return true;
	}

	/** Whether the device has a connected network. */
	public static boolean checkConnection(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
			return false;
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** Closes a stream that may be null; a failure to close is only printed. */
	public static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows text in layout, a view inflated from R.layout.custom_toast whose TextView is R.id.text.
	 */
	public static void customToast(Context context, String text, int duration, View layout) {
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(duration);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Decodes the picture in fis, halving it while both sides stay at least requiredSize. The
	 * stream is read twice (bounds, then pixels), so its position is set back to the start in
	 * between. Null when the picture cannot be read.
	 */
	public static Bitmap decodeFileInputStream(FileInputStream fis, int requiredSize) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, bounds);

			int width = bounds.outWidth;
			int height = bounds.outHeight;
			int scale = 1;
			while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			fis.getChannel().position(0);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeStream(fis, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes a base64 picture (as LxCard writes it). Null when the bytes are no picture; text that
	 * is not base64 throws IllegalArgumentException.
	 */
	public static Bitmap fromBase64ToBitmap(String base64) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * The legacy device id: a name-based UUID of the build's hardware fields, so it is the same on
	 * every call on one device and needs no Context.
	 */
	public static String generateUniqueIdOld() {
		String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
				+ Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
		try {
			return UUID.nameUUIDFromBytes(hardware.getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			return UUID.nameUUIDFromBytes(hardware.getBytes()).toString();
		}
	}

	/** The versionName of the installed app, or "" when it cannot be read. */
	public static String getApkVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Describes the device, one "name: value;" per line. The login strips the newlines, which
	 * leaves the items separated by ';'.
	 */
	public static String getDeviceInfo(Context context) {
		return "Manufacturer: " + Build.MANUFACTURER + ";\n"
				+ "Model: " + Build.MODEL + ";\n"
				+ "Device: " + Build.DEVICE + ";\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ");\n"
				+ "App: " + getApkVersion(context);
	}

	/**
	 * Card version: the current time in Madrid as "yyyy-MM-dd HH:mm:ss", the server's own date
	 * format (see the request dates); later versions sort after earlier ones.
	 */
	public static String getEuropeMadridTimestamp() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		return sdf.format(new Date());
	}

	/**
	 * A date as "yyyy-MM-dd", the form of the card XML and of the contacts' event rows. "" for
	 * null, so callers write nothing.
	 */
	public static String toTimestamp(Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** A date for display, in the default locale's medium form; "" for null. */
	public static String toDateSimple(Date date) {
		if (date == null)
			return "";
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * The geocoding result in json: the first of "results" in a whole reply, else json itself.
	 */
	private static JSONObject geocodeResult(JSONObject json) {
		JSONArray results = json.optJSONArray("results");
		if (results != null)
			return results.optJSONObject(0);
		return json;
	}

	/**
	 * The long_name (short_name when shortName) of the first address component of the given type,
	 * or "" when there is none. Values come back interned: the callers test them with == and !=
	 * against "" and "GB".
	 */
	public static String getFromGeocode(JSONObject json, String type, boolean shortName) {
		JSONObject result = geocodeResult(json);
		JSONArray components = result != null ? result.optJSONArray("address_components") : null;
		if (components == null)
			return "";
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.optJSONObject(i);
			JSONArray types = component != null ? component.optJSONArray("types") : null;
			if (types == null)
				continue;
			for (int j = 0; j < types.length(); j++) {
				if (type.equals(types.optString(j)))
					return component.optString(shortName ? "short_name" : "long_name", "").intern();
			}
		}
		return "";
	}

	/**
	 * geometry.location of the geocoding result as "lat,lng", in the form LxCard.parseGps gives;
	 * "" when it has no numeric location.
	 */
	public static String getGPSFromGeocode(JSONObject json) {
		JSONObject result = geocodeResult(json);
		JSONObject geometry = result != null ? result.optJSONObject("geometry") : null;
		JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
		double lat = location != null ? location.optDouble("lat") : Double.NaN;
		double lng = location != null ? location.optDouble("lng") : Double.NaN;
		if (Double.isNaN(lat) || Double.isNaN(lng))
			return "";
		return LxCard.parseGps(BigDecimal.valueOf(lat).toPlainString() + "," + BigDecimal.valueOf(lng).toPlainString());
	}

	public static void goActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static boolean isValidEmailAddress(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Lets the user pick a picture; the result comes back with request code 0. */
	public static void openGallery(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Asks the camera to write a picture to photoURI, a file in the external cache dir (the cache
	 * dir when there is none) that the app's FileProvider lends it; the result comes back with
	 * request code 1.
	 */
	public static void openCamera(Activity activity) {
		File dir = activity.getExternalCacheDir();
		if (dir == null)
			dir = activity.getCacheDir();
		photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(dir, "camera_photo.jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Crops the picture at uri to a square photo of Constants.TAM_PHOTO pixels; the result comes
	 * back with CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	public static void openCropper(Activity activity, Uri uri) {
		CropImage.activity(uri)
				.setAspectRatio(1, 1)
				.setRequestedSize(Constants.TAM_PHOTO, Constants.TAM_PHOTO)
				.start(activity);
	}
}
