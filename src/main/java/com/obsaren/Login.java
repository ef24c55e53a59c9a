/*
 * Signs the user in with a phone number. The prefix comes from a spinner and the rest from a text
 * field of at least 9 characters. The request goes to login.php through Connecttoserver. The
 * callback shows an error dialog for an empty reply or "INVALID USER"; otherwise it parses the
 * reply into Login_Json, stores the account fields in prefs and moves on to Sign. The typed digits
 * are kept under "phoneshort" and restored on resume, and the show-number checkbox state is kept
 * under "yes".
 */
package com.obsaren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.json.Login_Json;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.TheObserver;

import java.util.concurrent.atomic.AtomicInteger;

public class Login extends ActionBarActivity{
	AtomicInteger msgId = new AtomicInteger();
	Context context;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	Button login;
	EditText phoneno;
	Spinner spin;
	String regid="";
	ProgressDialog prog;
	SharedPreferences prefs;
	CheckBox shownumber;
	Tracker t;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
		context = getApplicationContext();
		loadview();
		// Replaces the true set in loadview with the stored choice, which defaults to true; the
		// listener is attached afterwards, so this restore does not write back to prefs.
		shownumber.setChecked(prefs.getBoolean("yes",true));
		shownumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("yes", isChecked).commit();
			}
		});

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.Categoryid)).setAction("Login").build());
				// Counts only the characters in the field, not the spinner prefix; for example 8
				// digits shows the fnumber dialog and sends no request.
				if(phoneno.getText().length()<9){
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.fnumber)).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});

					alertDialogBuilder.create();

					alertDialogBuilder.show();

				}
				else{
					// Saved before the request, so onResume refills the field even if login fails.
					prefs.edit().putString("phoneshort", phoneno.getText().toString()).commit();
					prog = new ProgressDialog(Login.this);
					prog.setMessage(getResources().getString(R.string.wait));
					prog.show();
					getlogin();
				}


			}
		});
	}
	public void loadview(){
		setContentView(R.layout.layout_login);

		prefs= getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		phoneno=(EditText) findViewById(R.id.edit1);
		login=(Button) findViewById(R.id.loginbuttonlogin);
		spin= (Spinner) findViewById(R.id.spinner1);
		shownumber = (CheckBox) findViewById(R.id.checkBox1);
		shownumber.setChecked(true);

	}
	public void getlogin(){
		Connecttoserver start= new Connecttoserver();
		start.setObserver(new TheObserver(){

			@Override
			public void Callback(String result) {
				// Dismissed first, for every kind of reply.
				prog.dismiss();

				// An empty reply is treated as no connection.
				if(result.equals("")){
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.noconnect)).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					final AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
				else if(result.equals("INVALID USER")){
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
					alertDialogBuilder.setMessage(getResources().getString(R.string.wnumber)).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					final AlertDialog alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
				else{
					// The reply is a single object, so it is wrapped as a one-element "logins"
					// array to fit Login_Json; get(0) below reads it.
					result="{\"logins\":["+result+"]}";
					Gson gson = new Gson(); 
					try{
						Login_Json logindetails=gson.fromJson(result,Login_Json.class );
						prefs.edit().remove("loggedin").commit();
						prefs.edit().putString("name", logindetails.logins.get(0).username).commit();
						prefs.edit().putString("mobilemon", logindetails.logins.get(0).mmoney).commit();
						prefs.edit().putString("loc", logindetails.logins.get(0).location).commit();
						prefs.edit().putString("subloc", logindetails.logins.get(0).sub_location).commit();
						prefs.edit().putString("secret", logindetails.logins.get(0).secret).commit();
						prefs.edit().putInt("user_id", logindetails.logins.get(0).user_id).commit();	


						// "phone" is the spinner prefix joined directly to the typed digits with
						// no separator, while "phoneshort" keeps the digits alone.
						prefs.edit().putString("phone", spin.getSelectedItem() +phoneno.getText().toString()).commit();
						prefs.edit().putInt("adsleft", logindetails.logins.get(0).ads_left).commit();						

						Intent openAchat= new Intent(Login.this,Sign.class);
						startActivity(openAchat);
						prefs.edit().remove("code").commit();
						finish();
					}
					catch(Exception e){
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
						alertDialogBuilder.setMessage(getResources().getString(R.string.noconnect)).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						final AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					}
				}

			}

		});
		// The typed number is URI-encoded. `regid` stays empty here, and device_id falls back
		// to "failed".
		start.execute(getResources().getString(R.string.kadeal)+"login.php?phone_no="+
				spin.getSelectedItem() +
				Uri.encode(phoneno.getText().toString())+"&show_no="+
				shownumber.isChecked()+"&gcm_id="+
				regid+"&device_id="+prefs.getString("deviceid", "failed"));
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the last saved number reappears every time this
		// screen returns.
		phoneno.setText(prefs.getString("phoneshort", ""));
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, so it spans the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
}
