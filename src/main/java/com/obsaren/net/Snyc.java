/*
 * Fetches the signed-in user's balance from the server in the background and mirrors it into
 * shared preferences. doInBackground takes a Context, opens the "belugases" preferences, builds a
 * check_balance.php URL from the stored secret, user id and device id, and passes it to getData
 * with no form map. getData performs the request and reads the reply. It then either clears the
 * login keys or stores the ad and message counts, and finally sends a local "snyced-to-server"
 * broadcast. prefs and context must be set before getData runs, which doInBackground does first.
 */
package com.obsaren.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.obsaren.R;
import com.obsaren.json.Balance;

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

public class Snyc extends AsyncTask<Object, Void, Long>{
	
	String regid;
	GoogleCloudMessaging gcm;
	TheObserver2 m;
	Context context;
	SharedPreferences prefs;
	String data ="";
	String phonenumber;
	String contactid;
	
	HashMap<String, String> post;
	HttpResponse response;
	
	/**
	 * Sends a form POST when post is non-null, otherwise a GET. It returns the reply body and also
	 * keeps it in data. Reading the reply updates prefs as a side effect, so it relies on prefs
	 * and context being assigned already; request and read errors propagate to the caller.
	 */
	public String getData(String URL, HashMap<String, String> post) throws Exception{
		BufferedReader in = null;

				
			HttpClient httpclient = new DefaultHttpClient();
	        try {
	        if(post!=null){
			HttpPost httppost = new HttpPost(URL);
		       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		       Iterator<String> postkey = post.keySet().iterator();
		       // The count comes from post.size() and each step advances the key iterator once, so
		       // every map entry becomes exactly one form pair.
		       for (int i=0; i<post.size(); i++){
		    	   String keyname = postkey.next();
		    	   String value = post.get(keyname);
		    	   nameValuePairs.add(new BasicNameValuePair(keyname, value));
		       }
		       httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        response = httpclient.execute(httppost);
	        }else{
	        	HttpGet httpget = new HttpGet(URL);
	        	
	        	response = httpclient.execute(httpget);
	        }
	        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuffer sb = new StringBuffer("");
	        String l = "";
	        // readLine drops line terminators, so a multi-line reply is joined with nothing
	        // between the lines.
	        while ((l = in.readLine()) !=null){
	        	sb.append(l);
	        }
	        in.close();
	        data = sb.toString();
	        
	        try{
				// Only an exact match triggers logout; a reply with extra whitespace or different
				// case falls into the parse branch.
				if(data.equals("INVALID USER")){
					prefs.edit().remove("loggedin").commit();
					prefs.edit().remove("name").commit();
					prefs.edit().remove("secret").commit();
					prefs.edit().remove("user_id").commit();
					prefs.edit().remove("adsleft").commit();
				}else{
					Gson g = new Gson();
					// The reply is a single object, so it is wrapped as a one-element array under
					// "yourb" to fit Balance's list. A reply {…} becomes {"yourb":[{…}]}, and
					// get(0) is that object.
					Balance b = g.fromJson("{\"yourb\":["+data+"]}", Balance.class);
					prefs.edit().putInt("adsleft", b.yourb.get(0).ads_left).commit();
					prefs.edit().putInt("nummess", b.yourb.get(0).new_msgs).commit();
					prefs.edit().putBoolean("loggedin", true).commit();
				}
				// Reached after either branch. If parsing or reading the first element throws, the
				// empty catch skips the broadcast, so receivers are notified only when the reply
				// was handled.
				Intent themsg=new Intent("snyced-to-server");
        		LocalBroadcastManager.getInstance(context).sendBroadcast(themsg);
			}catch(Exception e){}
	        
	       } 
	        finally {
	            if (in != null) {
	                try {
	                    in.close();
	                } catch (Exception e) {
	                }
	            }
	        }
	    return data;
	        
	        }

	
	@Override
	protected Long doInBackground(Object... arg0) {
		// arg0[0] must be a Context; the cast fails otherwise and doInBackground stops before any
		// request.
		context = (Context)arg0[0];
		prefs = context.getSharedPreferences("belugases", Context.MODE_PRIVATE);
		
		try{
		// Missing preferences fall back to an empty secret, user id 0 and device id "failed", and
		// those values are still sent.
		String ur = context.getResources().getString(R.string.kadeal)+"check_balance.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&device_id="+prefs.getString("deviceid", "failed");
		getData(ur, null);
		}catch(Exception e){}
		// The result is always null; all outcomes are communicated through preferences and the
		// broadcast.
		return null;
	}

}
