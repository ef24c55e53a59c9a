/*
 * Uploads a new listing as a URL-encoded form POST, then opens a screen that depends on the
 * outcome. doInBackground unpacks a positional Object array, keeps the form values in fields and
 * sends them through getData; the reply string lands in x. onPostExecute treats a reply that Gson
 * can parse as ItemJson as success: it stores the reply in the belugases preferences under newitem
 * and starts the com.obsaren.Buy action naming that key. An empty or unparseable reply shows a
 * failure toast and starts com.obsaren.Sell2 with the saved form values.
 */
package com.obsaren.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obsaren.json.ItemJson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpWebPost extends AsyncTask<Object, Void, Long> {

	Context context;
	String title;
	String desc;
	String price;
	boolean check;
	int cat = 0;
	int subcat = 0;
	SharedPreferences prefs;
	ArrayList<String> images;

	/**
	 * Sends cat_id, sub_cat_id, title, desc, price and bargain, then one image_N field per list
	 * entry numbered from 1, so a two-entry list adds image_1 and image_2. Any exception, a null
	 * image list included, yields an empty string, which onPostExecute reads as failure.
	 */
	public String getData(String url, int catd, int subcatd, String titled,
			String descd, String priced, String bargain,
			ArrayList<String> image) {
		String x = "";
		BufferedReader in = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost request = new HttpPost(url);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("cat_id", String
					.valueOf(catd)));
			nameValuePairs.add(new BasicNameValuePair("sub_cat_id", String
					.valueOf(subcatd)));
			nameValuePairs.add(new BasicNameValuePair("title", titled));
			nameValuePairs.add(new BasicNameValuePair("desc", descd));
			nameValuePairs.add(new BasicNameValuePair("price", priced));
			nameValuePairs.add(new BasicNameValuePair("bargain", bargain));
			// The loop's i + 1 numbering makes the field names 1-based.
			for (int i = 0; i < image.size(); i++) {
				nameValuePairs.add(new BasicNameValuePair("image_" + (i + 1),
						image.get(i)));
			}
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute the HTTP Post Request
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer sb = new StringBuffer("");

			String l = "";
			while ((l = in.readLine()) != null) {
				sb.append(l);
			}
			in.close();
			x = sb.toString();
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return x;
	}

	/** ASYNC TASK STARTS **/
	String x = "";

	@Override
	protected Long doInBackground(Object... params1) {

		// Expected layout: [0] Context, [1] URL, [2] and [3] category ids sent, [4] title, [5]
		// description, [6] price, [7] Boolean bargain, [8] images uploaded, [9] image list passed
		// back on failure, [10] and [11] category ids passed back on failure. These casts run
		// outside the try, so a wrong type throws from doInBackground.
		context = (Context) params1[0];
		title = (String) params1[4];
		price = (String) params1[6];
		check = (Boolean) params1[7];
		cat = (Integer) params1[10];
		subcat = (Integer) params1[11];
		desc = (String) params1[5];
		images = (ArrayList<String>) params1[9];

		try {
			// The bargain Boolean is sent as the text true or false.
			x = getData((String) params1[1], (Integer) params1[2],
					(Integer) params1[3], (String) params1[4],
					(String) params1[5], (String) params1[6],
					((Boolean) params1[7]) + "", (ArrayList<String>) params1[8]);
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		if (!x.equals("")) {
			try {
				// Parsing checks that the server answered with valid item JSON
				Gson g = new Gson();
				// The parsed object is discarded. It is Gson throwing on malformed text that
				// routes control to the failure branch.
				g.fromJson(x, ItemJson.class);

				prefs = context.getSharedPreferences("belugases",
						Context.MODE_PRIVATE);
				// The raw reply is stored, and the Intent below carries only the key name newitem,
				// not the JSON itself.
				prefs.edit().putString("newitem", x).commit();

				// To reflect the items u've posted....
				Intent openMain = new Intent("com.obsaren.Buy");
				openMain.putExtra("jsonkey", "newitem");
				openMain.putExtra("itemposition", 0);
				// NEW_TASK is required because context need not be an Activity when an activity is
				// started from it.
				openMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(openMain);
				Toast.makeText(context, " Successfully uploaded", Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				Toast.makeText(context, " Failed to Submit", Toast.LENGTH_LONG)
						.show();
				// Sends the user back to Sell2 with the values unpacked in doInBackground. The
				// same block repeats below for an empty reply.
				Intent openMain = new Intent("com.obsaren.Sell2");
				openMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openMain.putExtra("images", images);
				openMain.putExtra("title", title);
				openMain.putExtra("desc", desc);
				openMain.putExtra("check", check);
				openMain.putExtra("price", price);
				openMain.putExtra("cat", cat);
				openMain.putExtra("sub", subcat);
				context.startActivity(openMain);
			}
		} else {
			// Reached when getData failed or the server returned an empty body.
			Toast.makeText(context, " Failed to Submit", Toast.LENGTH_LONG)
					.show();
			Intent openMain = new Intent("com.obsaren.Sell2");
			openMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			openMain.putExtra("images", images);
			openMain.putExtra("title", title);
			openMain.putExtra("desc", desc);
			openMain.putExtra("check", check);
			openMain.putExtra("price", price);
			openMain.putExtra("cat", cat);
			openMain.putExtra("sub", subcat);
			context.startActivity(openMain);
		}

	}

}
