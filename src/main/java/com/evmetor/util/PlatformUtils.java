package com.evmetor.util;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.newrelic.agent.android.NewRelic;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PlatformUtils {

	public static final String TAG = PlatformUtils.class.getSimpleName();
	
	public static String getMobileNetworkTypeName(int networkType) {
		switch (networkType) {
		// NETWORK TYPES
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "mobile";
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "mobile";
			// Android 4.1 Jelly Bean constants
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "mobile";
		}

		return "Unknown (" + networkType + ")";
	}
	
	public static String getNetworkTypeName(int type, int subType) {
		switch (type) {
		case ConnectivityManager.TYPE_ETHERNET:
			return "ethernet";
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		default:
			return getMobileNetworkTypeName(subType);
		}
	}
	
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * Posts a task into the handler and will so be excecuted according to the message queue.
	 * 
	 * @param runnable the task to run
	 */
	public static void executeInNextFrame(final Runnable runnable) {
		Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						runnable.run();
						return true;
					}
				});
		handler.sendEmptyMessage(0);
	}

	/**
	 * Returns the current version name of the app if possible. Else null is returned.
	 */
	public static String getAppVersion(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName + " (" + packageInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// Does only occur if incorrect package name
			Log.e(TAG, "Could not get app version", e);
			NewRelic.recordHandledException(e);
			return null;
		}
	}

	/**
	 * Returns the current version code of the app if possible. Else -1 is returned.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Does only occur if incorrect package name
			Log.e(TAG, "Could not get app version", e);
			NewRelic.recordHandledException(e);
			return -1;
		}
	}

	public static String getConnectionTypeString(Context context) {
		if (isOnline(context)) {
			NetworkInfo networkInfo = getActiveNetworkInfo(context);
			return getNetworkTypeName(networkInfo.getType(), networkInfo.getSubtype());
		} else {
			return "none";
		}
	}

	public static String getDiagonsticInformationDetails(Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n-------------------------------------");
		builder.append("\nDiagnostic information");
		builder.append("\n");
		appendDeviceDetails(context, builder);
		return builder.toString();
	}

	/**
	 * Base url for the web page that the user can use to get more information
	 * about the paper.
	 */
	public static String getIdentifierBaseUrl(String identifierType) {
		if (identifierType.equals("arxiv"))
		{
			return "http://arxiv.org/abs/";
		}
		if (identifierType.equals("doi"))
		{
			return "http://dx.doi.org/";
		}
		if (identifierType.equals("isbn"))
		{
			return "http://www.worldcat.org/isbn/";
		}
		if (identifierType.equals("issn"))
		{
			return "http://www.worldcat.org/issn/";
		}
		if (identifierType.equals("pmid"))
		{
			return "http://www.ncbi.nlm.nih.gov/pubmed/";
		}
		if (identifierType.equals("ssrn"))
		{
			return "http://papers.ssrn.com/sol3/papers.cfm?abstract_id=";
		}
		return null;
	}

	public static void startActivityForEmail(final Context context, final String recipient, final String subject, final String message) {
		context.startActivity(Intent.createChooser(getEmailIntent(recipient, subject, message), "Send email."));
	}
	
	public static Intent getEmailIntent(final String recipient, final String subject, final String message) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",recipient, null)); 
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

		return intent;
	}

	// According to the String id specified in the profiles table database
	public static String getMeProfileId(final Context context) {
		final StringBuilder builder = new StringBuilder();
		builder.append("Profile ID: ");
		final Cursor cursor = context.getContentResolver().query(EvmetorContentProvider.PROFILES_CONTENT_URI,
				new String[] { "profile_id" }, "me=?",
				new String[] { String.valueOf(1) }, null);
		if (cursor != null && cursor.moveToFirst()) {
			builder.append(cursor.getString(cursor.getColumnIndex("profile_id")));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			builder.append("unknown");
		}
		return builder.toString();
	}

	public static void appendDeviceDetails(Context context, StringBuilder builder) {
		builder.append(getMeProfileId(context));
		builder.append("\nManufacturer: ");
		builder.append(Build.MANUFACTURER);
		builder.append("\nModel: ");
		builder.append(Build.MODEL);
		builder.append("\nOS: ");
		builder.append(Build.VERSION.RELEASE);
	}

	public static boolean isOnline(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}

	public static String limitStringLengthAndClean(String string, int maxLen) {
		if (string == null) {
			return null;
		}
		// Get rid of non Basic Multilingual Plane UTF-16 characters
		final String cleanString = string.replaceAll("[^\\u0000-\\uFFFF]", "\uFFFD");
		return String.format("%1."+maxLen+"s", cleanString).trim();
	}

	public static boolean isExceptionCausedByInvalidTokenError(Throwable e) {
		if (e == null) {
			return false;
		}
		try {
			throw e;
		} catch (final HttpResponseException exception) {
			return "https://api.service.example/oauth/token".equals(exception.url);
		} catch (final Throwable throwable) {
			return false;
		}
	}

	public static boolean isExceptionCausedByNoInternetConnection(Throwable e) {
		if (e == null) {
			return false;
		}
		String message = e.getMessage();
		if (message != null && message.contains("timed out")) {
			return true;
		}
		try {
			throw e;
		} catch (final ConnectException exception) {
			return true;
		} catch (final UnknownHostException u) {
			return true;
		} catch (final SocketTimeoutException r) {
			return true;
		} catch (final Throwable throwable) {
			return isExceptionCausedByNoInternetConnection(throwable.getCause());
		}
	}

	public static boolean isExceptionCausedByServerError(final Throwable e) {
		if (e == null) {
			return false;
		}
		try {
			throw e;
		} catch (final HttpResponseException exception) {
			return exception.httpReturnCode >= 500 && exception.httpReturnCode < 600;
		} catch (final Throwable throwable) {
			return false;
		}
	}
	
	public static void openUrl(String url, Context context) {
		final String urlWithScheme = url.startsWith("http://") || url.startsWith("https://") ? url : "http://"
				+ url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(urlWithScheme));

		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.error_no_web_browser_activity, Toast.LENGTH_SHORT).show();
		}
	}

	public static void requestFocusAndShowKeyboard(final View view) {
		if (view != null) {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.requestFocus();
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				}
			}, 100);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Nullable
	public static File getRemovableSdCardPath(Context ctx) {
		File fileList[] = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			fileList = ctx.getExternalFilesDirs(null);
			for (File file : fileList) {
				if (file != null && file.toString().toLowerCase().contains("sd")) {
					return file;
				}
			}
		}

		return null;
	}
	
	public static boolean hasDrawOverOtherAppsPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Prior to Marshmallow, draw over other apps permission was granted at install.
			return true;
		} else {
			return Settings.canDrawOverlays(context);
		}
	}
	
	public static String getSecretString() {
		StringBuffer encodedString = new StringBuffer("xxxxxxxxxxxxxxxxxxxxxxxxxxx");
		encodedString.setCharAt(13, 'e');
		encodedString.setCharAt(11, '_');
		encodedString.setCharAt(3, 'c');
		encodedString.setCharAt(2, 'a');
		encodedString.setCharAt(9, 'e');
		encodedString.setCharAt(6, 'o');
		encodedString.setCharAt(0, 'p');
		encodedString.setCharAt(5, 'h');
		encodedString.setCharAt(12, 'k');
		encodedString.setCharAt(8, 'd');
		encodedString.setCharAt(14, 'y');
		encodedString.setCharAt(4, 'e');
		encodedString.setCharAt(10, 'r');
		encodedString.setCharAt(1, 'l');
		encodedString.setCharAt(7, 'l');

		return encodedString.toString();
	}
	
	public static void hideKeyboard(final View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static boolean isAppDebbugable(final Context context) {
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
}
