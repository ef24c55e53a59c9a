/*
 * Shows the user's message threads as a paged list from the server, with swipe-to-refresh, a
 * footer button that loads 30 more rows, tap to open a thread and long-press to delete one. Every
 * fetch goes through recentitems, which parses the reply into msgs and appends one entry per
 * message to nine parallel string lists that the adapter reads. The static Shared.resumelist flag
 * asks for a reload: setting it to 1 and then calling onResume clears the lists and fetches from
 * the first row. A local broadcast, a successful delete and opening an unread thread all do this.
 * The unread count and the latest raw reply are kept in preferences.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.Searchlist2;
import com.obsaren.json.Msgs;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.Shared;
import com.obsaren.net.TheObserver;

import java.util.ArrayList;

public class TheChats extends ActionBarActivity {

	/**
	 * The adapter holds the very list objects built in loadview, so rows are changed by clearing
	 * and adding in place; replacing a list would leave the adapter showing the old one.
	 */
	Searchlist2 adapter;
	SwipeRefreshLayout refresher;
	ListView searchlist;
	EditText edit;
	/**
	 * After a load-more, this holds every page merged, so a row's position indexes it directly.
	 */
	Msgs msgs;
	/**
	 * The nine lists are parallel: index i in each describes the same message, and recentitems
	 * always adds to all of them together.
	 */
	ArrayList<String> url;
	ArrayList<String> price;
	ArrayList<String> itemx;
	ArrayList<String> curr;
	ArrayList<String> other1;
	ArrayList<String> other2;
	ArrayList<String> nego;
	ArrayList<String> xx;
	ArrayList<String> pending;
	Button load;
	TextView nomore;
	LayoutInflater inflate;
	ImageView send;
	ListView list;
	SharedPreferences prefs;
	ActionBar action;
	Tracker t;
	/**
	 * Counts Unread rows across all loaded pages; only loadfirsttime resets it.
	 */
	int unread = 0;
	/**
	 * The action bar's up arrow behaves like the back button.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	/**
	 * The paging window sent to the server: each load-more adds 30 to both ends, e.g. 0/30 becomes
	 * 30/60, while refresh and a flagged resume set them back to 0/30.
	 */
	int start = 0;
	int stop = 30;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
		ActionBar action = getSupportActionBar();
	    action.setDisplayHomeAsUpEnabled(true);
		action.setTitle("Messages");
		 // This must run before the listeners below, because it assigns searchlist, refresher and
		 // load.
		 loadview();
		
		// On an "activity-2-initialized" local broadcast, the flag is set and onResume is called
		// directly, which reloads from the first page.
		act2InitReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	Shared.resumelist = 1;
		    	onResume();
		    	
		    }
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(act2InitReceiver,
		      new IntentFilter("activity-2-initialized"));
		


		searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				t.send(new HitBuilders.EventBuilder()
	        	.setCategory(getString(R.string.Categoryid))
	        	.setAction("Enter this message")
	        	.build());
				Intent openMain = new Intent(TheChats.this, Chat.class);
			    openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    openMain.putExtra("sellerid", msgs.msgs.get(position).from_user);
			    openMain.putExtra("itemid", msgs.msgs.get(position).item_id);
			    openMain.putExtra("threadid", msgs.msgs.get(position).thread_id);
			    openMain.putExtra("itemname", msgs.msgs.get(position).s_title);
			    openMain.putExtra("itempic", msgs.msgs.get(position).s_path);
			    openMain.putExtra("itemprice", msgs.msgs.get(position).i_price);
				// Tapping a row also stores that row's item id under "id" in preferences.
				prefs.edit().putString("id", msgs.msgs.get(position).item_id).commit();
				// Opening an unread thread lowers the stored nummess by one, but never below zero.
				// It also flags a reload so the thread's status is fetched again on return.
				if(msgs.msgs.get(position).msg_status.equals("Unread")){
					if(prefs.getInt("nummess", 0)!=0){
						prefs.edit().putInt("nummess", prefs.getInt("nummess", 0) - 1).commit();
					}
					Shared.resumelist = 1;
				}

			    startActivity(openMain);
			}});
		searchlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				t.send(new HitBuilders.EventBuilder()
	        	.setCategory(getString(R.string.Categoryid))
	        	.setAction("Delete Thread")
	        	.build());
				 // Only the OK button deletes. Returning true consumes the long press, so no
				 // ordinary click follows it.
				 AlertDialog.Builder del=new AlertDialog.Builder(TheChats.this);
				 del.setMessage("Are You Sure You Want to  delete");
				 del.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					 public void onClick(final DialogInterface dialog, int id) {
						 
						 deletethread(msgs.msgs.get(position).thread_id);
					 }
				 })
				 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					 public void onClick(DialogInterface dialog, int id) {    
					 }
				 });
				 AlertDialog alert=del.create();
				 alert.show();
				 
				 return true;
		    }
		});
		// Swipe-to-refresh resets paging and rebuilds the list from the first row.
		refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            public void onRefresh() {
            	start = 0;
        		stop = 30;
                loadfirsttime();
            }
        });
		load.setOnClickListener(new View.OnClickListener() {      
			public void onClick(View v) {
				t.send(new HitBuilders.EventBuilder()
	        	.setCategory(getString(R.string.Categoryid))
	        	.setAction("Load more messages")
	        	.build());
				// Load-more shifts the window and calls recentitems without clearing, so the new
				// rows are appended below the old ones.
				start = start + 30;
				stop = stop + 30;
				recentitems();
			}});
	}
	/**
	 * Empties every parallel list and the unread count before fetching, so a reload replaces the
	 * rows instead of adding duplicates.
	 */
	private void loadfirsttime(){
		itemx.clear();
		price.clear();
		curr.clear();
		other1.clear();
		other2.clear();
		nego.clear();
		url.clear();
		pending.clear();
		xx.clear();
		unread = 0;
		recentitems();
	}
	/**
	 * Setting resumelist here makes the first onResume after onCreate do the initial load. The
	 * refresh spinner is offset by the theme's action bar height.
	 */
	private void loadview(){
		Shared.resumelist = 1;
		setContentView(R.layout.layout_general);
		prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
		refresher.setColorSchemeResources(R.color.purple, R.color.green, R.color.red, R.color.gold);
		TypedValue typed_value = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
		refresher.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
		inflate = getLayoutInflater();
		itemx = new ArrayList<String>();
		price= new ArrayList<String>();
		curr= new ArrayList<String>();
		other1= new ArrayList<String>();
		other2= new ArrayList<String>();
		url = new ArrayList<String>();
		nego= new ArrayList<String>();
		pending= new ArrayList<String>();
		xx= new ArrayList<String>();
		adapter = new Searchlist2(this, itemx, price, curr, other1, other2, url, nego, pending, xx);
		// The footer is added before setAdapter; it holds the load-more button and the "no more"
		// text.
		View foot = inflate.inflate(R.layout.listfoot, null);
		load = (Button) foot.findViewById(R.id.button1);
		nomore = (TextView) foot.findViewById(R.id.textViewxx1);
		searchlist = (ListView) findViewById(R.id.listView1);
		searchlist.addFooterView(foot);		
		searchlist.setAdapter(adapter);
	}
	
	/**
	 * Sends a delete request with the stored credentials. A reply of exactly "OK" flags a reload
	 * and calls onResume; any other reply shows a failure dialog and leaves the list as it is.
	 */
	private void deletethread(String thread_id) {
		Connecttoserver getlatest = new Connecttoserver();
		getlatest.setObserver(new TheObserver() {
			
			@Override
			public void Callback(String s) {
				if(s.equals("OK")){
					Shared.resumelist = 1;
					onResume();
				}else{
					 AlertDialog.Builder del=new AlertDialog.Builder(TheChats.this);
					 del.setMessage("Failed to delete message");
					 del.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	
						 public void onClick(final DialogInterface dialog, int id) {
								
						 }
					 });
					 AlertDialog alert=del.create();
					 alert.show();
				}	
			}
		});
		getlatest.execute(getResources().getString(R.string.kadeal)+"msg_delete.php?key=" + prefs.getString("secret", "") +"&user_id=" + prefs.getInt("user_id", 0)+ "&msg_thread_id=" + thread_id + "&device_id=" + prefs.getString("deviceid", "failed"));
	}

	BroadcastReceiver act2InitReceiver;
	/**
	 * Hides both footer views and shows the spinner while loading. A reply of "INVALID USER"
	 * removes the login keys and closes the screen once the dialog is dismissed. An empty reply
	 * shows "no more".
	 */
	private void recentitems() {
		refresher.setRefreshing(true);
		nomore.setVisibility(View.GONE);
		load.setVisibility(View.GONE);
		Connecttoserver getlatest = new Connecttoserver();
		getlatest.setObserver(new TheObserver() {
			
			@Override
			public void Callback(String s) {
				refresher.setRefreshing(false);
				if(s.equals("INVALID USER")){
					prefs.edit().remove("loggedin").commit();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TheChats.this);
					alertDialogBuilder.setTitle("You have been logged out");
					alertDialogBuilder.setMessage("You have been logged out").setPositiveButton(R.string.ok,

	                        new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int id) {
	                	finish();

	                }

	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

	                @Override

	                public void onCancel(DialogInterface arg0) {

	                   finish();

	                }

	               });
					alertDialogBuilder.create();
					alertDialogBuilder.show();
					prefs.edit().remove("name").commit();
					prefs.edit().remove("secret").commit();
					prefs.edit().remove("user_id").commit();
					prefs.edit().remove("adsleft").commit();
				}else if(!s.equals("")){
				
					try{
						Gson g = new Gson();
					
						// The pages already loaded are kept here so a later page can be merged
						// into them below.
						Msgs earlier = msgs;
						// The reply is a comma-separated run of JSON objects, so it is wrapped as
						// {"msgs":[...]} before Gson parses it.
						msgs = g.fromJson("{\"msgs\":[" + s +"]}" , Msgs.class);
						for(int i = 0 ; i < msgs.msgs.size();i++){
							itemx.add(msgs.msgs.get(i).msg);
							price.add(msgs.msgs.get(i).i_price);
							curr.add(msgs.msgs.get(i).fk_c_currency_code);
							other1.add(msgs.msgs.get(i).s_contact_name);
							other2.add(msgs.msgs.get(i).s_title);
							nego.add(msgs.msgs.get(i).dated);
							url.add("http://market.example/"+msgs.msgs.get(i).s_path);
							xx.add("x"+msgs.msgs.get(i).item_id);
							pending.add(msgs.msgs.get(i).msg_status);
							if(msgs.msgs.get(i).msg_status.equals("Unread")){
								unread++;
							}
							// a full page of 30 means there may be more to load
							if(i == 29){
								load.setVisibility(View.VISIBLE);
								nomore.setVisibility(View.GONE);
							}
						}
						
						// a later page joins the earlier ones, so a row's position indexes msgs
						if(start > 0){
							earlier.msgs.addAll(msgs.msgs);
							msgs = earlier;
						}
						// nummess gets the unread total across all loaded pages, but "items" gets
						// only this page's raw reply.
						prefs.edit().putInt("nummess", unread).commit();
						prefs.edit().putString("items", s).commit();
						
					}catch(Exception e){
						nomore.setVisibility(View.VISIBLE);
						load.setVisibility(View.GONE);
					}
				}else{
					nomore.setVisibility(View.VISIBLE);
					load.setVisibility(View.GONE);
				}
				// Runs for every reply, including logout and errors, so the list always matches
				// the parallel lists.
				adapter.notifyDataSetChanged();
				
			}
		});
		// A missing device id is sent as "failed", and a missing user id as 0.
		getlatest.execute(getResources().getString(R.string.kadeal)+"messages.php?key=" + prefs.getString("secret", "") +"&user_id=" + prefs.getInt("user_id", 0)+ "&start=" + start + "&stop=" + stop + "&device_id=" + prefs.getString("deviceid", "failed"));
	}

	/**
	 * Marks this screen as the active chat list in Shared.ischat. It reloads only when the flag is
	 * set and then clears the flag, so an ordinary resume keeps the rows and the paging.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Shared.ischat = "thechats";
		if(Shared.resumelist == 1){
			start = 0;
			stop = 30;
			loadfirsttime();
			Shared.resumelist = 0;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(act2InitReceiver);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the active-screen marker that onResume set.
		Shared.ischat = "none";
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
