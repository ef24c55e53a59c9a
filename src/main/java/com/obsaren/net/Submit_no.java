package com.obsaren.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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

public class Submit_no extends AsyncTask<Object, Void, Long>{
	
	/**
	 * None of the fields from here to check are read or written by the methods in this class; the
	 * reply goes to x.
	 */
	ArrayList<String> images;
	String title;
	String desc;
	Context context;
	String price;
	SharedPreferences prefs;
	String x ="";
	int cat = 0;
	int subcat = 0;
	boolean check;
	
	/**
	 * POSTs a single form field named "numbers" carrying the given value and returns the reply
	 * body with line breaks removed. Request and read errors propagate to the caller.
	 */
	public String getData(String URL, String numbers) throws Exception{
		BufferedReader in = null;
		   String data = "";
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost(URL);

		        try {
		                       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		                        nameValuePairs.add(new BasicNameValuePair("numbers", numbers));
		                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		                        HttpResponse response = httpclient.execute(httppost);
		                        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		                        StringBuffer sb = new StringBuffer("");
		                        String l = "";
		                        while ((l = in.readLine()) !=null){
		                        	sb.append(l);
		                        }
		                        in.close();
		                        data = sb.toString();
		                       } 

		        finally {
		            // The reader is closed again in finally so an exception during reading still
		            // releases the stream; closing an already closed reader is swallowed.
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
		try{
			
			// Expects the URL at arg0[1] and the numbers value at arg0[2]; arg0[0] is not read.
			// Both are converted with toString, so a null argument throws and the empty catch
			// leaves x as "".
			x = getData(arg0[1].toString(), arg0[2].toString());			

		}catch(Exception e){}
		
		// The result is always null, so onPostExecute receives null whether or not the request
		// succeeded.
		return null;
		
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	
	}
	

}
