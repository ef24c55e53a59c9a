/*
 * Shows the user's friends as an expandable list, one group per friend with that friend's item
 * count. The server answer is a bare JSON array. Gson parses it into Friends, and it is also kept
 * as a JSONArray and as a raw string. The raw string is cached in prefs under "friends", so
 * loadcache can draw the list before the network answer arrives. Both loaders clear and refill the
 * same parallel lists the Expandable adapter was built with in loadview, so loadview must run
 * first. Tapping a group opens Search; tapping a child stores that friend's "items" JSON in prefs
 * and opens Buy.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.Expandable;
import com.obsaren.json.Friends;
import com.obsaren.net.Getfriends;
import com.obsaren.net.TheObserver2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends_dialog extends ActionBarActivity{


	ExpandableListView ex;
	Expandable exadapt;
	Friends friend;
	SharedPreferences  prefs;
	Tracker t;
	/**
	 * Per-group child counts, index-aligned with user_name, contact_name and total_items; filled
	 * from each friend's items list size.
	 */
	ArrayList<Integer> size;
	public ArrayList<String> contact_name;
	public ArrayList<String> user_name;
	public ArrayList<String> total_items;
	public ArrayList<String> item_name;
	public ArrayList<String> item_photo;
	public ArrayList<String> item_price;
	public ArrayList<String> item_date;
	/**
	 * Holds at most one entry, the raw friends JSON string last loaded, and is handed to the
	 * adapter.
	 */
	public ArrayList<String> jso;
	public ArrayList<String> x;
	String contactid;
	HashMap<String,String> post;
	JSONObject jsob;
	/**
	 * Parsed copy of the same array as friend.friends; onChildClick pulls a group's "items" JSON
	 * from it by index.
	 */
	JSONArray jsar,jsar2;
	String phonenumber;
	SwipeRefreshLayout refresher;

	@Override
	public boolean onSupportNavigateUp() {
		//This method is called when the up button is pressed. Just the pop back stack.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first: it sets prefs, refresher, ex and the lists that the listeners and
		// loaders below use.
		loadview();
		ex.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				Intent openMain3 = new Intent(Friends_dialog.this,Search.class);
				openMain3.putExtra("wat", 2);
				openMain3.putExtra("shopname", friend.friends.get(groupPosition).s_contact_name);
				openMain3.putExtra("shopid", friend.friends.get(groupPosition).user_id);
				startActivity(openMain3);
				// Returning true consumes the tap, so a group does not collapse; groups are
				// expanded in code when data loads.
				return true;
			}
		});


		ex.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onChildClick(ExpandableListView ex, View v, int groupposition, int position, long id) {
				try {
					// groupposition indexes jsar and friend.friends alike because both are parsed
					// from the same result string.
					jsob = jsar.getJSONObject(groupposition);

					// Buy receives only the prefs key and the child position, so the item list is
					// committed to prefs before the activity starts.
					prefs.edit().putString("friendsitem", jsob.getString("items")).commit();
					Intent openMain = new Intent(Friends_dialog.this,Buy.class);
					openMain.putExtra("jsonkey", "friendsitem");
					openMain.putExtra("itemposition", position);
					openMain.putExtra("shopid", friend.friends.get(groupposition).user_id);
					startActivity(openMain);

				} catch (JSONException e) {
				}
				return false;
			}
		});
		refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				sendtoserver();

			}
		});


		// Cached data is shown at once when present; the network request below still runs and
		// replaces it.
		if(prefs.contains("friends")){
			loadcache();
		}
		sendtoserver();
	}
	public void loadview(){
		t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Friends");
		setContentView(R.layout.layout_friends);

		prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		
		refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
		refresher.setColorSchemeResources(R.color.purple,R.color.green, R.color.red,R.color.gold);

		TypedValue typed_value = new TypedValue();
		// Resolves the action bar height so the refresh spinner's end offset, in pixels, sits at
		// that height.
		getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true); 
		refresher.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));     

		post=new HashMap<String,String>();
		jsob=new JSONObject();
		contact_name = new ArrayList<String>();
		user_name = new ArrayList<String>();
		total_items=new ArrayList<String>();
		item_name=new ArrayList<String>();
		item_photo=new ArrayList<String>();
		item_price=new ArrayList<String>();
		item_date=new ArrayList<String>();
		jso=new ArrayList<String>();
		x=new ArrayList<String>();
		size = new ArrayList<Integer>();
		exadapt=new Expandable(Friends_dialog.this, user_name, contact_name, total_items, size, x, jso);
		ex = (ExpandableListView) findViewById(R.id.expandableListView1);
		ex.setAdapter(exadapt);

	}
	public void sendtoserver(){

		// Switched off at the top of the callback whatever the result is.
		refresher.setRefreshing(true);


		Getfriends con = new Getfriends();
		con.setObserver(new TheObserver2() {

			@Override
			public void Callback(String result) {

				refresher.setRefreshing(false);
				// On "INVALID USER" the stored login flag is removed, and the dialog finishes the
				// activity whether OK is pressed or it is cancelled.
				if(result.equals("INVALID USER")){
					prefs.edit().remove("loggedin").commit();

					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Friends_dialog.this);
					alertDialogBuilder.setTitle("You have been logged out");
					alertDialogBuilder.setMessage("You have been logged out").setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int id) {
							// if this button is clicked, close
							// current activity
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					alertDialogBuilder.create();

					alertDialogBuilder.show();
				}
				try{
					Gson gson = new Gson(); 
					// The array is wrapped as {"friends": [...]} to match Friends; for example
					// [{...},{...}] gives friend.friends of size 2.
					friend= gson.fromJson("{\"friends\":"+result+"}", Friends.class);
					// Runs only after Gson parses successfully; if parsing throws, the cache and
					// the lists stay as they were, but the adapter is still notified below.
					prefs.edit().putString("friends",result).commit();
					contact_name.clear();
					user_name.clear();
					total_items.clear();
					item_name.clear();
					item_photo.clear();
					item_price.clear();
					item_date.clear();
					x.clear();
					size.clear();

					jso.clear();
					jsar= new JSONArray(result);
					jso.add(result);
					for(int i=0; i<friend.friends.size(); i++){
						user_name.add(friend.friends.get(i).user_name);
						contact_name.add(friend.friends.get(i).s_contact_name);
						total_items.add(friend.friends.get(i).total_items);
						size.add(friend.friends.get(i).items.size());
						// Each group is expanded as it is added, so its children show without a
						// tap.
						ex.expandGroup(i);
					}

				}catch(Exception e){

				}

				exadapt.notifyDataSetChanged();
			}

		});
		con.execute(Friends_dialog.this);

	}
	public void loadcache(){
		contact_name.clear();
		user_name.clear();
		total_items.clear();
		item_name.clear();
		item_photo.clear();
		item_price.clear();
		item_date.clear();
		x.clear();
		size.clear();

		jso.clear();
		// Added before parsing, so jso holds the cached string even if parsing fails.
		jso.add(prefs.getString("friends", ""));
		try{
			Gson gson = new Gson(); 
			// Same wrapping as in sendtoserver; cached text that fails to parse is swallowed,
			// leaving the cleared lists empty.
			friend= gson.fromJson("{\"friends\":"+prefs.getString("friends", "")+"}", Friends.class);
			jsar= new JSONArray(prefs.getString("friends", ""));
			for(int i=0; i<friend.friends.size(); i++){
				user_name.add(friend.friends.get(i).user_name);
				contact_name.add(friend.friends.get(i).s_contact_name);
				total_items.add(friend.friends.get(i).total_items);
				size.add(friend.friends.get(i).items.size());
				ex.expandGroup(i);
			}

		}catch(Exception e){

		}

		exadapt.notifyDataSetChanged();
	}


}
