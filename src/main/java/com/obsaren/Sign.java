/*
 * Collects the user's profile (name, verification code, mobile money prefix and number, district
 * and town), checks it, and sends it to the server's update_profile endpoint; on an "OK" reply it
 * saves the values in shared preferences and closes. Choosing a district in loc calls districts(),
 * which fetches that district's towns into loc2; until they arrive loc2 shows a single loading
 * placeholder, which the sign button treats as an incomplete form. The resend button asks the
 * register endpoint to send the code again to the number saved under "phone". Requests read the
 * "secret", "user_id" and "deviceid" keys from the same preferences, and pressing back clears the
 * session keys.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.json.Districts;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.TheObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Sign extends ActionBarActivity {

	/**
	 * spin's selected item is put in front of the typed mobile money number; loc picks the
	 * district and loc2 a town within it.
	 */
	Spinner spin,loc,loc2;
		Typeface typeface,typeface2;
		Button resend,sign;
		Tracker t;
			/**
			 * Single item shown in loc2 while towns load; the sign handler compares loc2's
			 * selection with loading[0] to tell that no town list has arrived yet.
			 */
			String[] loading = {"-Loading-"};
			EditText username,mmoney;
			EditText code;
			ProgressDialog prog;
			SharedPreferences prefs;
			ArrayList<String> dists;
			/**
			 * distcomp keeps the resource order because its indexes are the district ids sent to
			 * the server, while dists is a sorted copy used only for display, so positions in loc
			 * are not district ids.
			 */
			ArrayList<String> distcomp;
			ArrayList<String> small;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracks application = (Tracks) getApplication();
        t = application.getTracker(Tracks.TrackerName.APP_TRACKER);
		setContentView(R.layout.layout_sign);
		
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		typeface2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
		
		prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		
		username = (EditText) findViewById(R.id.editText2);
		code = (EditText) findViewById(R.id.editText1);
		mmoney = (EditText) findViewById(R.id.editText4);
			
			// shows only the last 9 digits of the saved mobile money number
			String savedMobileMoney = prefs.getString("mobilemon", "");
			// The saved value is spin's prefix followed by the typed number, so trimming to the
			// last 9 characters drops the prefix, e.g. a prefix plus 9 digits shows only the 9
			// digits; values shorter than 9 are shown whole.
			mmoney.setText(savedMobileMoney.length() >= 9 ? savedMobileMoney.substring(savedMobileMoney.length()-9) : savedMobileMoney);
			username.setText(prefs.getString("name", ""));
		
		spin = (Spinner) findViewById(R.id.spinner8);
			
		loc = (Spinner) findViewById(R.id.spinner3);
		loc2 = (Spinner) findViewById(R.id.spinner4);
		dists = new ArrayList<String>();
		distcomp = new ArrayList<String>();
		small = new ArrayList<String>();
		
		distcomp.addAll(Arrays.asList(getResources().getStringArray(R.array.districts)));
		
		dists.addAll(distcomp);
		Collections.sort(dists);
		
		loc.setAdapter(new ArrayAdapter<String>(Sign.this,android.R.layout.simple_list_item_1,dists){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The typeface is set only on freshly inflated rows; recycled rows already carry
				// it.
				if(convertView==null){
					((TextView) v).setTypeface(typeface);
				}
				return v;
			}
		});
		
		// The saved district, or KAMPALA when none is saved, is upper-cased and looked up by name
		// in the sorted list, so the stored value is a name and not a position.
		loc.setSelection(dists.indexOf(prefs.getString("loc", "KAMPALA").toUpperCase()));
		loc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each district change first puts the placeholder back in loc2, so the sign check
				// rejects the form until the new town list replaces it.
				loc2.setAdapter(new ArrayAdapter(Sign.this, android.R.layout.simple_list_item_1, loading));
		    	   
				// The selected name is looked up in the unsorted distcomp to get the district id
				// the server expects.
				districts(distcomp.indexOf(loc.getSelectedItem()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		resend = (Button) findViewById(R.id.button2);
		resend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.Categoryid))
				.setAction("resend")
				.build());
				getcode();
			}
		});
		
		sign = (Button) findViewById(R.id.button1);
		sign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.Categoryid))
				.setAction("Login2")
				.build());
				// An empty name, an empty code or the loading placeholder in loc2 all give the
				// same fill-in-everything alert.
				if(username.getText().toString().equals("") || code.getText().toString().equals("") || loc2.getSelectedItem().toString().equals(loading[0])){
					AlertDialog.Builder alert = new AlertDialog.Builder(Sign.this);
					alert.setMessage(R.string.all)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					alert.create();
					alert.show();
				}else if(mmoney.getText().length()>=9){
					if(code.getText().length() < 4){
						 AlertDialog.Builder alert = new AlertDialog.Builder(Sign.this);
					       alert.setMessage(getResources().getString(R.string.fnumber))
					       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });
					       
					       alert.create();
					       alert.show();
					}else{
						signup();
					}
				}else{
					 AlertDialog.Builder alert = new AlertDialog.Builder(Sign.this);
				       alert.setMessage(getResources().getString(R.string.fnumber))
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				       
				       alert.create();
				       alert.show();
				}
			}
			
			// Shows a wait dialog, submits the form and handles the reply: "OK" saves and closes,
			// "INVALID USER" shows the wrong-number alert, and any other reply shows the
			// no-connection alert.
			private void signup() {
				prog = new ProgressDialog(Sign.this);
				prog.setMessage(getResources().getString(R.string.wait));
				prog.show();
				Connecttoserver connect = new Connecttoserver();
				connect.setObserver(new TheObserver() {
					@Override
					public void Callback(String s) {
						prog.dismiss();
						try{
							if(s.equals("OK")){									
									t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
									t.setScreenName("Login Sucess");
									t.send(new HitBuilders.AppViewBuilder().build());
								
									// The mobile money value is stored with spin's prefix in
									// front, and "loggedin" receives the town name; "rereg" is set
									// to true on each successful submit.
									prefs.edit().putString("code",code.getText().toString()).commit();
									prefs.edit().putString("name",username.getText().toString()).commit();
									prefs.edit().putString("mobilemon",spin.getSelectedItem()+mmoney.getText().toString()).commit();
									prefs.edit().putString("loc",loc.getSelectedItem().toString()).commit();
									prefs.edit().putString("subloc",loc2.getSelectedItem().toString()).commit();
									prefs.edit().putString("loggedin",loc2.getSelectedItem().toString()).commit();
									prefs.edit().putBoolean("rereg",true).commit();
									Toast.makeText(Sign.this, "Welcome to kaDeal", Toast.LENGTH_SHORT).show();
									Sign.this.finish();
							}else if(s.equals("INVALID USER")){
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sign.this);
								// set dialog message
								alertDialogBuilder
									.setMessage(getResources().getString(R.string.wnumber))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					           }
					       });

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
	
						// show it
						alertDialog.show();
									
							}
							else{
								//Connection problem
								 AlertDialog.Builder alert = new AlertDialog.Builder(Sign.this);
							       alert.setMessage(getResources().getString(R.string.noconnect))
							       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							           }
							       });
							       alert.create().show();
								}
						}catch(Exception e){
							 // Any exception while handling the reply, including a null reply
							 // string failing on equals, ends in the same no-connection alert.
							 AlertDialog.Builder alert = new AlertDialog.Builder(Sign.this);
						       alert.setMessage(getResources().getString(R.string.noconnect))
						       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       });
						       
						       alert.create();
						       alert.show();
						}
					}
				});
				// Only the user name and town are Uri-encoded; the prefix, number and code are
				// appended as typed, location is the distcomp index, and missing preferences fall
				// back to "" for the secret, 0 for user_id and "failed" for the device id.
				connect.execute(getResources().getString(R.string.kadeal)+"update_profile.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&user_name="+Uri.encode(username.getText().toString())+"&mmoney="+spin.getSelectedItem()+mmoney.getText()+"&code="+code.getText()+"&location="+distcomp.indexOf(loc.getSelectedItem())+"&sub_location="+Uri.encode(loc2.getSelectedItem().toString())+"&device_id="+prefs.getString("deviceid", "failed"));						
				
				
			}
				
		});
		
		
	}

	/**
	 * Sends the saved phone number with resend=1; a "FAIL" reply shows the no-connection alert and
	 * any other reply shows the codes message.
	 */
	public void getcode() {
			prog = new ProgressDialog(this);
			prog.setMessage(getResources().getString(R.string.wait));
			prog.show();
			Connecttoserver start = new Connecttoserver();
			start.setObserver(new TheObserver() {
				
				@Override
				public void Callback(String s) {
					prog.dismiss();
					if(s.equals("FAIL")){
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sign.this);
						// set dialog message
						alertDialogBuilder
							.setMessage(getResources().getString(R.string.noconnect))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
						
					}else{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Sign.this);
						// set dialog message
						alertDialogBuilder
							.setMessage(getResources().getString(R.string.codes))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
					}
				}
			});
			start.execute(this.getResources().getString(R.string.kadeal)+"register.php?phone_no="+prefs.getString("phone", "")+"&resend=1"+"&device_id="+prefs.getString("deviceid", "failed"));
		}
	
	/**
	 * Fetches the towns for district id (a distcomp index) and, when any come back, fills loc2
	 * with them and tries to reselect the saved "subloc" town.
	 */
	private void districts(int id){
		Connecttoserver connect = new Connecttoserver();
		connect.setObserver(new TheObserver() {
			
			@Override
			public void Callback(String s) {
					try{
					Gson g = new Gson();
					// The reply is wrapped as {"District": ...} so that a bare JSON array parses
					// into the District field of Districts.
					Districts district = g.fromJson("{\"District\":"+s+"}", Districts.class);
					
					// An empty town list leaves loc2 on the loading placeholder, so the form
					// cannot be submitted for that district.
					if(district.District.length != 0){
						loc2.setAdapter(new ArrayAdapter<String>(Sign.this,android.R.layout.simple_list_item_1,district.District){
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View v = super.getView(position, convertView, parent);
								if(convertView==null){
									((TextView) v).setTypeface(typeface);
								}
								return v;
							}
						});
		    	   
					}
		    	   loc2.setSelection(((ArrayAdapter)loc2.getAdapter()).getPosition(prefs.getString("subloc", "")));
					}catch(Exception e){
					}
			}
		});
		connect.execute(this.getResources().getString(R.string.kadeal)+"town_list.php?key=YOUR_API_KEY&district_id="+id+"&device_id="+prefs.getString("deviceid", "failed"));
	}
		
	@Override
	public void onBackPressed() {
		// Leaving this screen by back removes the name, secret, user_id and adsleft keys, so the
		// session does not survive an unfinished sign-up.
		prefs.edit().remove("name").commit();
				prefs.edit().remove("secret").commit();
				prefs.edit().remove("user_id").commit();
				prefs.edit().remove("adsleft").commit();
    	super.onBackPressed();
		}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // The analytics session is opened here and closed in onStop, so each visible period of the
	    // activity is one session.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	    
	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
}
