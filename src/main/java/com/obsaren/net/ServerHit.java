/*
 * Sends one background GET to contact_seller.php carrying the stored key, user id and device id
 * plus a given item id. doInBackground reads the Context from params1[0] and the item id from
 * params1[1], and getData performs the request. getData leaves the reply body in data, which is
 * not passed on, and onPostExecute reports nothing to any observer. Every failure is swallowed, so
 * the task ends with null either way.
 */
package com.obsaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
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

public class ServerHit extends AsyncTask<Object, Void, Long> {
	HashMap<String, String> post;
	String contactid;
	String phonenumber;
	GoogleCloudMessaging gcm;
	HttpResponse response;
	String data = "";
	Context context;
	TheObserver2 observer;
	SharedPreferences prefs;
	String regid;

	/**
	 * Sends postValues as URL-encoded form fields, or issues a GET when they are null. The reply
	 * lines are concatenated with line breaks removed.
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

	@Override
	protected Long doInBackground(Object... params1) {

		context = (Context) params1[0];
		// Uses the same belugases preference file that Campaign and HttpWebPost use.
		prefs = context.getSharedPreferences("belugases",
				Context.MODE_PRIVATE);

		try {
			// params1[1] is the item id.
			String url = context.getResources().getString(R.string.kadeal)
					+ "contact_seller.php?key="
					+ prefs.getString("secret", "") + "&user_id="
					+ prefs.getInt("user_id", 0) + "&device_id="
					+ prefs.getString("deviceid", "failed") +
					"&item_id=" + params1[1].toString();

			// Only GET is used here, because the form values are always null.
			getData(url, null);
		} catch (Exception e) {
		}

		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		cancel(true);
	}
}
