/*
 * Sends one background GET report built from stored preferences, the device name and the app
 * version, then records the version once the server accepts it. doInBackground loads the belugases
 * preferences from the passed Context, builds the campaign_data.php URL and calls getData. When
 * the reply is exactly OK, getData saves the current versionCode as appversion2. That saved value
 * goes out as current_app_version on the next run. Nothing is handed back, because the task
 * returns null and has no onPostExecute.
 */
package com.obsaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.obsaren.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Campaign extends AsyncTask<Object, Void, Long> {

	String phonenumber;
	String contactid;
	HashMap<String, String> post;
	Context context;
	HttpResponse response;
	String data = "";
	TheObserver2 observer;
	SharedPreferences prefs;
	String regid;

	/**
	 * Sends postValues as URL-encoded form fields, or issues a GET when they are null. The reply
	 * lines are joined with their line breaks dropped, so a body of OK plus a newline still
	 * compares equal to OK.
	 */
	public String getData(String URL, HashMap<String, String> postValues)
			throws Exception {
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		try {
			if (postValues != null) {
				// Building POST Parameters
				HttpPost httppost = new HttpPost(URL);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Iterator<String> postkey = postValues.keySet().iterator();

				// The key iterator advances once per entry, so each map pair becomes one form
				// field, in the map's iteration order.
				for (int index = 0; index < postValues.size(); index++) {
					String key = postkey.next();
					params.add(new BasicNameValuePair(key, postValues.get(key)));
				}

				httppost.setEntity(new UrlEncodedFormEntity(params));
				response = client.execute(httppost);
			} else {
				HttpGet httpget = new HttpGet(URL);
				response = client.execute(httpget);
			}

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");

			String l = "";
			while ((l = in.readLine()) != null) {
				sb.append(l);
			}
			in.close();
			data = sb.toString();

			// Only an exact OK reply records the version; any other body leaves appversion2
			// unchanged.
			if (data.equals("OK")) {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				prefs.edit()
						.putInt("appversion2", pinfo.versionCode)
						.commit();
			}
			return data;
		} finally {
			if (in != null) {
				try {
					in.close();
					return data;
				} catch (Exception e) {
				}
			}
		}
	}

	/** ASYNC TASK STARTS **/
	@Override
	protected Long doInBackground(Object... params1) {

		// params1[0] must be a Context; it is also used later by getVersionCode.
		context = (Context) params1[0];

		prefs = context.getSharedPreferences("belugases",
				Context.MODE_PRIVATE);

		try {
			// Example: with versionCode 12 and no stored appversion2, the URL ends
			// app_version=12&current_app_version=0, and after an OK reply the next run sends 12
			// for both. The referrer preference is appended unencoded after a bare &, so an empty
			// one yields &&.
			String urlString = context.getResources().getString(R.string.kadeal)
					+ "campaign_data.php?key="
					+ prefs.getString("secret", "") + "&user_id="
					+ prefs.getInt("user_id", 0)
					+ "&device_id="
					+ prefs.getString("deviceid", "failed")
					+ "&" + prefs.getString("referrer", "")
					+ "&device_type=" + Uri.encode(getDeviceName())
					+ "&app_version=" + getVersionCode() + "&current_app_version="
					+ prefs.getInt("appversion2", 0);

			// The reply is used only for the OK check inside getData. Exceptions are dropped and
			// the task still returns null.
			getData(urlString, null);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns versionCode, or 0 if the lookup fails.
	 */
	public int getVersionCode() {
		// Depends on context, which doInBackground sets. Called earlier, the lookup throws, the
		// exception is caught and the method returns 0.
		int version = 0;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The test is case-sensitive. Example: Google with Google Pixel gives Google Pixel, while
		// samsung with SM-G900 gives Samsung SM-G900.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character, so abc becomes Abc. A null or empty input gives an
	 * empty string, and a string that already starts upper-case comes back unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
