/*
 * Launch screen that derives a device id and stores it under "deviceid", runs onchange for update
 * housekeeping and a Snyc task, then either opens Search on cached categories or fetches them from
 * super_categories. The category JSON is cached under "json" with its fetch time under
 * "lastTimeRan" and reused for one day. When a fetch fails or returns unparsable text, a cached
 * copy of any age is used; with no cache an alert is shown whose OK or cancel closes the activity.
 * Every path into Search passes the same extras (wat 6, "Recent Items", category 0). deleteCache
 * and deleteDir are static helpers for removing entries from the app cache directory.
 */
package com.obsaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.obsaren.json.CatJson;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.Snyc;
import com.obsaren.net.TheObserver;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Splash extends Activity {
	SharedPreferences prefs;
	Tracker t;
	
	Context context;
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String EXTRA_MESSAGE = "message";
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	String regid = "failed";
	long lastTimeRan,minStartTime;
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
        Tracks application = (Tracks) getApplication();
        t = application.getTracker(Tracks.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        	final String tmDevice, tmSerial, androidId;
        	// Prefixing "" turns a null value into the text "null", so the hashCode calls below
        	// never run on null.
        	tmDevice = "" + tm.getDeviceId();
        	tmSerial = "" + tm.getSimSerialNumber();
        	androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        	// The ANDROID_ID hash fills the high 64 bits; the device id hash is shifted into the
        	// top half of the low 64 bits and ORed with the SIM serial hash.
        	UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        	String deviceId = deviceUuid.toString();
        prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
        prefs.edit().putString("deviceid", deviceId).commit();
        
        context = getApplicationContext();
        // onchange runs before the cache check, so the update housekeeping and sync happen on
        // every launch, cached or not.
        onchange();
        // cached categories are reused for one day
        minStartTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
	    lastTimeRan = prefs.getLong("lastTimeRan", -1);    
	    // Example: a fetch 10 hours ago gives lastTimeRan above minStartTime (now minus 86,400,000
	    // ms), so the cache is reused; a first launch reads -1 and always fetches, and a timestamp
	    // without "json" also fetches.
	    if (lastTimeRan >= minStartTime) {
	    	if(prefs.contains("json")){
					Intent newpostIntent2 = new Intent(Splash.this, Search.class);
					newpostIntent2.putExtra("wat", 6);
					newpostIntent2.putExtra("shopname", "Recent Items");
					newpostIntent2.putExtra("category", 0);
					startActivity(newpostIntent2);
					finish();
	    	}else{
	    		submitinfo();
	    	}
	    }else{
	    	submitinfo();
	    }
	}

	protected void submitinfo() {
		Connecttoserver submit = new Connecttoserver();
		submit.setObserver(new TheObserver() {
			
			@Override
			public void Callback(String s) {
				// An empty reply is handled like a failed fetch: cached JSON if present, otherwise
				// the closing alert.
				if(!s.equals("")){
					try{
						Gson g = new Gson();
						// parsed only to check that the response is valid
			        	CatJson json = g.fromJson(s, CatJson.class);
			        	// The raw reply is cached and the timestamp reset only after it parses, so
			        	// bad replies never replace good cached data.
			        	prefs.edit().putString("json", s).commit();
			        	prefs.edit().putLong("lastTimeRan", System.currentTimeMillis()).commit();
			        	Intent newpostIntent2 = new Intent(Splash.this, Search.class);
						newpostIntent2.putExtra("wat", 6);
						newpostIntent2.putExtra("shopname", "Recent Items");
						newpostIntent2.putExtra("category", 0);
						startActivity(newpostIntent2);
						finish();
					}
					catch(Exception e){
						// After a parse failure, cached JSON is used even if it is older than a
						// day.
						if(prefs.contains("json")){
							Intent newpostIntent2 = new Intent(Splash.this, Search.class);
							newpostIntent2.putExtra("wat", 6);
							newpostIntent2.putExtra("shopname", "Recent Items");
							newpostIntent2.putExtra("category", 0);
							startActivity(newpostIntent2);
							finish();
						}else{
							// With no cache there is nothing to show, so both the OK button and
							// cancelling the alert finish the activity.
							AlertDialog.Builder alert = new AlertDialog.Builder(Splash.this);
					       alert.setMessage(getResources().getString(R.string.noconnect))
					       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   finish();
					           }
					       });
					       alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
									
								}
							});
					       
					       alert.create();
					       alert.show();
						}

					}
				}else{
					if(prefs.contains("json")){
						Intent newpostIntent2 = new Intent(Splash.this, Search.class);
						newpostIntent2.putExtra("wat", 6);
						newpostIntent2.putExtra("shopname", "Recent Items");
						newpostIntent2.putExtra("category", 0);
						startActivity(newpostIntent2);
						finish();
					}else{
						AlertDialog.Builder alert = new AlertDialog.Builder(Splash.this);
					    alert.setMessage(getResources().getString(R.string.noconnect))
					    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   finish();
					           }
					    });
					    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
								
							}
						});
					       
					       alert.create();
					       alert.show();
					}
				}
			}
		});
		
		
		
		submit.execute(this.getResources().getString(R.string.kadeal)+"super_categories.php?key=YOUR_API_KEY"+"&device_id="+prefs.getString("deviceid", "failed"));
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Any error while locating or deleting the cache directory is ignored.
	 */
	public static void deleteCache(Context context) {
	    try {
	        File dir = context.getCacheDir();
	        if (dir != null && dir.isDirectory()) {
	            deleteDir(dir);
	        }
	    } catch (Exception e) {}
	}

	/**
	 * Only entries whose names start with "x" are removed, recursively; other entries stay, so the
	 * final delete of a directory that still has them returns false, since File.delete fails on a
	 * non-empty directory. Example: a cache holding "x1" and "img" loses "x1" and the call returns
	 * false. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	        	if(children[i].startsWith("x")){
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
	        	}
	        }
	    }
	    return dir.delete();
	}
	
	
	public void onchange(){
		PackageInfo pinfo;
	    try {
	        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        int appversion = prefs.getInt("appversion", 0);
	        // Search stores the current versionCode under "appversion", so this test holds on the
	        // first start after an update.
	        if(appversion < pinfo.versionCode){
	        	// On an update the "adsleft" key is removed, and "rereg" is set only when both
	        	// "secret" and "user_id" exist, that is, when a session is saved.
	        	prefs.edit().remove("adsleft").commit();
	        	if(prefs.contains("secret") && prefs.contains("user_id")){
	        		prefs.edit().putBoolean("rereg", true).commit();
	        	}
	        }
	    } catch (Exception e) {
	    }
	    // The sync task runs on every launch, even when the package info lookup above failed.
	    Snyc sync = new Snyc();
    	sync.execute(this);
	}
	
}
