/*
 * Reports this device's GCM registration id to the server in the background. doInBackground takes
 * a Context and an Integer mode. Any mode other than 1 first runs checkPlayServices, which picks
 * the Play Services or GCMRegistrar registration path through getgcm. The id is then sent to
 * update_gcm.php with the stored secret, user id and device id. getData reads the reply and, for
 * "OK" or "INVALID USER", clears the "rereg" preference, also dropping "loggedin" in the second
 * case.
 */
package com.obsaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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

public class Storereg extends AsyncTask<Object, Void, Long>{
	
	String regid;
	GoogleCloudMessaging gcm;
	TheObserver m;
	Context context;
	SharedPreferences prefs;
	String data ="";
	
	HttpResponse response;
	
	/**
	 * Performs a GET, or a form POST when post is non-null, and returns the joined reply lines.
	 * Only two exact replies touch prefs, which doInBackground must have opened first.
	 */
	public String getData(String URL, HashMap<String, String> post) throws Exception{
		BufferedReader in = null;

				
			HttpClient httpclient = new DefaultHttpClient();
	        try {
	        if(post!=null){
			HttpPost httppost = new HttpPost(URL);
		       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		       Iterator<String> postkey = post.keySet().iterator();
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
	        while ((l = in.readLine()) !=null){
	        	sb.append(l);
	        }
	        in.close();
	        data = sb.toString();
	        // Any other reply, including an error page, leaves "rereg" unchanged.
	        if(data.equals("OK")){
	        	prefs.edit().putBoolean("rereg", false).commit();
	        }else if(data.equals("INVALID USER")){
	        	prefs.edit().putBoolean("rereg", false).commit();
	        	prefs.edit().remove("loggedin").commit();
	        }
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
		context = (Context)arg0[0];
		prefs = context.getSharedPreferences("belugases", Context.MODE_PRIVATE);
		
		try{
			// Second argument selects the mode: 1 sends the stored id to the server, anything else
			// registers with GCM first and then sends the new id.
			int register_or_updatge = (Integer)arg0[1];
			// Registration runs synchronously here, so regid and the "regid" preference are
			// settled before the URL below reads them.
			if(register_or_updatge!=1){checkPlayServices();}
		// The stored "regid" preference wins over the field. The field is used only when no
		// preference exists, as after the GCMRegistrar path, which sets regid but never writes the
		// preference. For example, if that path sets regid to "failed" and no preference exists,
		// "failed" is sent.
		String ur = context.getResources().getString(R.string.kadeal)+"update_gcm.php?"
				+"key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&gcm_id="+prefs.getString("regid", regid)+"&device_id="+prefs.getString("deviceid", "failed");
		getData(ur, null);
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * With 1, registers through Play Services and stores the id; otherwise uses the older
	 * GCMRegistrar path, which only registers when no id exists yet and keeps the id in regid.
	 */
	public void getgcm(int x){
		try{
		if(x==1){
		 if (gcm == null) {
		            gcm = GoogleCloudMessaging.getInstance(context);
		        }
		        // register blocks until Play Services answers, which is acceptable because this
		        // runs from doInBackground. The new id is persisted so later mode-1 runs can send
		        // it without registering.
		        regid = gcm.register(context.getResources().getString(R.string.senderid));
		        prefs.edit().putString("regid", regid).commit();}
		
		else{
			// This path only calls register when the registrar has no id yet, and reads the id
			// again afterward.
			regid = GCMRegistrar.getRegistrationId(context);
			if(regid.equals("")){
			GCMRegistrar.register(context, context.getResources().getString(R.string.senderid));
			regid = GCMRegistrar.getRegistrationId(context);}
		}
		}catch(Exception e){regid="failed";}
	}
	 /**
	  * Selects the registration path from Play Services availability. Both outcomes return false,
	  * and doInBackground ignores the value.
	  */
	 private boolean checkPlayServices() {
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	        if (resultCode != ConnectionResult.SUCCESS) {
	 
	       getgcm(0);
	            
	        return false;
	        }else{
	        	getgcm(1);
	        }
	        return false;
	    }
	

}
