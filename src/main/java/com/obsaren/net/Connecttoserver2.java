/*
 * Performs one background request, a GET or a form POST, and hands the reply text to a
 * TheObserver2 callback on the UI thread. doInBackground takes the URL from params[0] and the form
 * values from params[1], then onPostExecute passes data to the observer. setObserver must be
 * called before the task finishes, because the observer is used without a null check. Any failure
 * is swallowed, so the observer then gets an empty string.
 */
package com.obsaren.net;

import android.os.AsyncTask;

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

public class Connecttoserver2 extends AsyncTask<Object, Void, Long> {
	HttpResponse response;
	String data = "";
	TheObserver2 observer;

	/**
	 * Sends postValues as URL-encoded form fields, or issues a GET when they are null. Reply lines
	 * are joined with their line breaks dropped.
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

	public void setObserver(TheObserver2 observer) {
		this.observer = observer;
	}

	@Override
	protected Long doInBackground(Object... params) {

		try {
			// params[1] must be a HashMap of strings or null: null gives a GET and a map gives a
			// form POST. Any other type, or a params array shorter than two, throws inside this
			// try, is swallowed, and leaves data empty.
			getData(params[0].toString(), (HashMap<String, String>) params[1]);

		} catch (Exception e) {
		}

		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// Runs on the UI thread with whatever getData stored, empty if the request failed.
		observer.Callback(data);
		cancel(true);
	}
}
