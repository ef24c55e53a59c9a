/*
 * A chat screen for one item's message thread. It builds its views, then fetches the thread
 * history and the item's details from the server at the same time. Messages are held in three
 * lists (text, send status, sender name) that the adapter renders. A local send appends a row
 * marked "send", and the server reply changes that row's status to empty or "sending failed".
 * Incoming messages arrive by local broadcast and are appended only when their thread id matches;
 * lifecycle hooks set a shared foreground flag and open and close the analytics session.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.msgadapt;
import com.obsaren.json.ItemJson;
import com.obsaren.json.Msgsent;
import com.obsaren.json.Threaded;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.Connecttoserver2;
import com.obsaren.net.Shared;
import com.obsaren.net.TheObserver;
import com.obsaren.net.TheObserver2;
import com.obsaren.other.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class Chat extends ActionBarActivity 
{
	ImageView send;
	TypedValue typed_value;
	ListView list;
	/**
	 * Message texts; recstat and contact are indexed in step with this list, and all three are
	 * handed to the adapter, which reads them by row position.
	 */
	ArrayList<String> rec;
	ArrayList<String> recstat;
	ArrayList<String> contact;
	msgadapt adapter;
	EditText edit;
	SharedPreferences prefs;
	SwipeRefreshLayout refresher;
	Bitmap bit;
	BroadcastReceiver act2InitReceiver;
	Tracker t;
	ActionBar action;
	ImageButton item;
	TextView price;
	
	/**
	 * Set true once the history request has answered, even on an empty or unparsable reply; until
	 * then taps on send are ignored.
	 */
	boolean canpost=false;
	/**
	 * Set true only after item details parse, so the item button and menu items cannot open the
	 * Buy screen before shopid is known.
	 */
	boolean canclick=false;
	/**
	 * Number of rows so far, used as the index of the next row. After three history messages it is
	 * 3; a send then writes its status at index 3 and moves it to 4.
	 */
	int in=0;
	/**
	 * Taken from the seller_id of the last item in the item reply.
	 */
	int shopid=0;
	String itemid="";
	/**
	 * Comes from the launching intent and is replaced by the thread id the server returns on a
	 * successful send, so later sends address that thread.
	 */
	String threadid="";
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both menu entries open the Buy screen with the same extras as the item button; "chats"
		// matches the preferences key that loaditem fills with the item reply.
		if(item.getItemId() == R.id.action_item||item.getItemId() == R.id.action_item2) 
		{
			if(canclick)
			{
				Intent openMain = new Intent(this,Buy.class);
				openMain.putExtra("jsonkey","chats");
		    	openMain.putExtra("itemposition", 0);
		    	openMain.putExtra("shopid", shopid);
		    	openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(openMain);
			}
		}
    return super.onOptionsItemSelected(item);
	}
	
	 @Override
	public boolean onSupportNavigateUp() 
	 {
		 // Goes back as if the back key were pressed, so the up arrow leaves the chat rather than
		 // opening a parent screen.
		 onBackPressed();
		 return super.onSupportNavigateUp();
	 }
	 
	 
	 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		t = ((Tracks) this.getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);  
		action=getSupportActionBar();
		action.setDisplayHomeAsUpEnabled(true);
		action.setTitle("");
		
		itemid=getIntent().getStringExtra("itemid");
		threadid=getIntent().getStringExtra("threadid");
		loadview();
   	 	// Each broadcast carries a message and its thread id. A match appends a row; any other
   	 	// thread only sets Shared.resumelist so another screen can react.
   	 	act2InitReceiver = new BroadcastReceiver() 
   	 	{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				refresher.setRefreshing(true);
				if(intent.getStringExtra("threadid").equals(threadid))
				{
					rec.add(intent.getStringExtra("msg"));
					// Since in equals the row count, inserting at in appends, which keeps the
					// status and sender lists aligned with rec.
					recstat.add(in, "");
					contact.add(in, intent.getStringExtra("contact"));
					in=in+1;
					adapter.notifyDataSetChanged();
					list.setSelection(list.getCount()-1);
				}
				else
				{
					Shared.resumelist=1;
				}
			  
				refresher.setRefreshing(false);
   	 		}
        };
        // Stays registered until onDestroy, so messages are received even while the screen is
        // paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(act2InitReceiver, new IntentFilter("activity-2-initialized"));
        
       
		send.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View arg0) 
			{
				t.send(new HitBuilders.EventBuilder()
			    .setCategory(getString(R.string.Categoryid))
			    .setAction("send message")
			    .build());
				// Sends are skipped when the box is empty or the history has not loaded yet; the
				// box is cleared only when a send starts.
				if(!edit.getText().toString().equals("") && canpost)
				{
					onsend(edit.getText().toString());
					edit.setText("");
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	         @Override
	         public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
	         {
	             // The row's status text decides the action. Only a row showing "sending failed"
	             // offers a resend, which appends a new row with the same text rather than reusing
	             // the failed one.
	             final TextView ifsent=(TextView)view.findViewById(R.id.textView2);
	             
	             if(ifsent.getText().toString().equals("sending failed"))
	             {
	            	 AlertDialog.Builder alert = new AlertDialog.Builder(Chat.this);
	 				 alert.setMessage("Resend Message");
	 				 
	 				 alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	 				 {
	 					public void onClick(DialogInterface dialog, int whichButton)
	 					{
	 						onsend(rec.get(position));
	 					}
	 				 });
	 				 alert.create().show();
	             }
	         }
	     });
		list.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
				
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Item button is only shown while the list is idle
				if(scrollState==SCROLL_STATE_IDLE)
				{
					item.setVisibility(View.VISIBLE);
				}
				else
				{
					item.setVisibility(View.GONE);
				}
			}
		});
		
		item.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(canclick)
				{
					Intent openMain = new Intent(Chat.this,Buy.class);
					openMain.putExtra("jsonkey","chats");
			    	openMain.putExtra("itemposition", 0);
			    	openMain.putExtra("shopid", shopid);
			    	openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(openMain);
				}
			}
		});
		
		
		refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Pulling to refresh only hides the spinner; no data is reloaded.
				refresher.setRefreshing(false);
			}
			
		});
		// Both requests run at the same time and update separate views, so their replies may
		// arrive in either order.
		loadthread();
		loaditem();
	}

	
	
	public void loadthread()
	{
		 // Clears text and status before loading; contact is not cleared here.
		 refresher.setRefreshing(true);
		 rec.clear();
		 recstat.clear();
		 
		 Connecttoserver start=new Connecttoserver();
		 start.setObserver(new TheObserver()
		 {
			@Override
			public void Callback(String s)
			{
				refresher.setRefreshing(false);
				// The server reports an expired session with this exact string. The screen shows a
				// dialog, removes the stored session values and finishes.
				if(s.equals("INVALID USER"))
				{
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Chat.this);
		            alertDialogBuilder.setTitle("You have been logged out");
		            alertDialogBuilder.setMessage("You have been logged out").setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
		            {
		                    public void onClick(DialogInterface dialog,int id) 
		                    {
		                    	finish();
		                    }
		             }).setOnCancelListener(new DialogInterface.OnCancelListener() 
		             {

						@Override
						public void onCancel(DialogInterface dialog) 
						{
							finish();
						}
				    });

					alertDialogBuilder.create();
					alertDialogBuilder.show();
					
	                prefs.edit().remove("loggedin").commit();
	                prefs.edit().remove("name").commit();
	                prefs.edit().remove("secret").commit();
	                prefs.edit().remove("user_id").commit();
	                prefs.edit().remove("adsleft").commit();
	                finish();
				}
				else if(!s.equals(""))
				{
					try
					{
						Gson g = new Gson();
				        // The reply is a comma-separated run of JSON objects, so it is wrapped to
				        // parse as one list: "{...},{...}" becomes {"msgs":[{...},{...}]}.
				        Threaded items  = g.fromJson("{\"msgs\":["+s+"]}", Threaded.class);
				        in=0;
				        
				        // Messages arrive newest first, so each is inserted at the top
				        for(int i=0;i<items.msgs.size();i++)
			            {
			            	// A message not from the stored user name puts the sender into the
			            	// title bar; both branches add the same row, buyer_msg and seller_msg
			            	// joined.
			            	if(!items.msgs.get(i).from_user.equals(prefs.getString("name", "")))
			            	{
			            		rec.add(0,items.msgs.get(i).buyer_msg+items.msgs.get(i).seller_msg);
			            		recstat.add(0,"");
			            		contact.add(0,items.msgs.get(i).from_user);
			            		action.setTitle(items.msgs.get(i).from_user);
			            	}
			            	else
			            	{
			            		rec.add(0,items.msgs.get(i).buyer_msg+items.msgs.get(i).seller_msg);
			            		recstat.add(0,"");
			            		contact.add(0,items.msgs.get(i).from_user);
			            	}
			            	in=in+1;
			            }
					}
					catch(Exception e)
					{
						Toast.makeText(Chat.this, e.toString(), Toast.LENGTH_LONG).show();
					}
				}
				
				canpost=true;
				adapter.notifyDataSetChanged();
				// Scrolls to the last row so the newest message is visible after loading.
				list.setSelection(list.getCount()-1);
			}
		});
		 
		 // Values from preferences and the intent are put into the query as they are, without
		 // encoding.
		 start.execute(getResources().getString(R.string.kadeal)+"msg_read.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&item_id="+itemid+"&thread_id="+threadid+"&device_id="+prefs.getString("deviceid", "failed"));
	}
	
	
	
	private void loadview() 
	{
		// Must run before anything else in onCreate, since every view, the preferences and the
		// lists used later are set up here.
		setContentView(R.layout.layout_chat);
		
		prefs=getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE);
		refresher=(SwipeRefreshLayout) findViewById(R.id.refresherx);
		refresher.setColorSchemeResources(R.color.purple,R.color.green,R.color.red,R.color.gold);
		
		typed_value = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
		// Pushes the refresh spinner down by the action bar height so it is not hidden under the
		// bar.
		refresher.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId));
        item=(ImageButton) findViewById(R.id.buttonx2);
		list=(ListView) findViewById(R.id.listViewx);
		send=(ImageView) findViewById(R.id.imageButton1);
		edit=(EditText) findViewById(R.id.editText1);
		price=(TextView) findViewById(R.id.myImageViewText);
		rec= new ArrayList<String>();
		contact= new ArrayList<String>();
		recstat= new ArrayList<String>();
		adapter= new msgadapt(this ,rec,recstat,contact, prefs.getString("name", ""));
		list.setAdapter(adapter);
	}
	
	/**
	 * Adds the row locally first with status "send", then posts it. in++ passes the current row
	 * index and then moves it on, so each pending send knows which status to rewrite.
	 */
	private void onsend(String string) 
	{
		rec.add(string);	
		recstat.add("send");
		contact.add(prefs.getString("name", ""));
		adapter.notifyDataSetChanged();
		
        submittoserver(in++,string);
	}

	/**
	 * When the reply arrives, the status at in2 is replaced by removing and re-inserting at that
	 * index. Any exception, such as bad JSON or an empty list, marks the row failed.
	 */
	private void submittoserver(final int in2, String string) 
	{
		refresher.setRefreshing(true);
		list.setSelection(list.getCount()-1);
		Connecttoserver start=new Connecttoserver();
		start.setObserver(new TheObserver()
		 {
			@Override
			public void Callback(String s) 
			{
				refresher.setRefreshing(false);
				try
				{
					Gson g = new Gson();
			        // Uses the same wrapping as loadthread: the reply objects become the "suc"
			        // list, and only the first entry is checked.
			        Msgsent items3  = g.fromJson("{\"suc\":["+s+"]}", Msgsent.class);
			        if(items3.suc.get(0).msg_status.equals("Sent"))
			        {
			        	threadid=items3.suc.get(0).thread_id;
			        	recstat.remove(in2);
			            recstat.add(in2,"");
			        }
			        else
			        {
			            recstat.remove(in2);
			            recstat.add(in2,"sending failed");
			        }
				}
				catch(Exception e)
				{
					recstat.remove(in2);
		            recstat.add(in2,"sending failed");
				}
				
				adapter.notifyDataSetChanged();
			}
		});
		 
        // Only the message text is URI-encoded; the key, ids and device id are added as stored.
        start.execute(getResources().getString(R.string.kadeal)+"/msg_new.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&item_id="+itemid+"&msg="+Uri.encode(string)+"&thread_id="+threadid+"&device_id="+prefs.getString("deviceid", "failed")); 
	}
	
	private void loaditem() 
	{
		Connecttoserver2 start=new Connecttoserver2();
		start.setObserver(new TheObserver2()
		 {
			@Override
			public void Callback(String s) 
			{
				try
				{
					if(!s.equals(""))
					{
						Gson g = new Gson();
						// The raw reply is saved under "chats", the key the Buy screen is told to
						// read through the jsonkey extra.
						prefs.edit().putString("chats", s).commit();
				        ItemJson items  = g.fromJson("{\"items\":["+s+"]}", ItemJson.class);
				        for(int i=0;i<items.items.size();i++)
				        {
				        	// Use the cached item image if present, otherwise download it
				        	File mypath=new File(getCacheDir(),"x"+itemid+".jpg");
				        	if(mypath.exists())
				        	{
				        		try
				        		{
				        			FileInputStream cached = new FileInputStream(mypath);
				        			bit = BitmapFactory.decodeStream(cached);
				        			cached.close();
				        			// The cache holds the uncropped image, so cropping to a 150
				        			// circle happens on every read.
				        			bit=RoundedImageView.getCroppedBitmap(bit, 150);
				        			price.setText(items.items.get(i).i_price+" "+items.items.get(i).fk_c_currency_code);
				        			item.setImageBitmap(bit);
				        		}
				        		catch(Exception e)
				        		{
				        			
				        		}
				        	}
				        	else
				        	{
				        		// Passes the image path and the display price text; the task sets
				        		// both views when it finishes.
				        		new getimages2().execute(items.items.get(i).s_path,items.items.get(i).i_price+" "+items.items.get(i).fk_c_currency_code);
				        	}
				        	shopid=items.items.get(i).seller_id;
				        }
				        canclick=true;
					}
				}
				catch(Exception e){}
			}
		 });
		
		 // The null second argument is passed to the request task as is.
		 start.execute(getResources().getString(R.string.kadeal)+"msg_item.php?key="+prefs.getString("secret", "")+"&pk_i_id="+itemid, null); 
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    // Shared.ischat reads "chat" only while this screen is in the foreground and "none" once
	    // it pauses.
	    Shared.ischat="chat";
	}

	@Override
	protected void onPause() 
	{
	    super.onPause();
	    Shared.ischat="none";
	}

	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	  
	    // Pairs with the registration in onCreate so the receiver does not outlive the activity.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(act2InitReceiver);
	}
	
	@Override
	protected void onStart() 
	{
	 super.onStart();
	 // Opens the analytics session that onStop closes.
	 FlurryAgent.onStartSession(Chat.this, "YOUR_FLURRY_API_KEY");
	}
	
	
	
	// Downloads the item image, caches it and shows it rounded with the price
	private class getimages2 extends AsyncTask<Object, Void, Bitmap>
	{
		/**
		 * Filled in doInBackground and read in onPostExecute. The task returns null, so these
		 * fields carry its output.
		 */
		Bitmap theimage;
		String pricetext;
		@Override
		protected void onPostExecute(Bitmap result) 
		{
			super.onPostExecute(result);
	    	item.setImageBitmap(theimage);
	    	// pricetext stays null when the download failed before it was set; the image view is
	    	// still updated with whatever theimage holds.
	    	if(pricetext!=null)
	    	{
	    		price.setText(pricetext);
	    	}
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) 
		{
			File mypath=new File(getCacheDir(),"x"+itemid+".jpg");
			try
			{
				
				// params[0] is a path relative to the fixed image host; params[1] is the price
				// text.
				URL urlpic = new URL("http://shop-host.example/"+params[0].toString());
				theimage = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
		        FileOutputStream fos = new FileOutputStream(mypath);
		        // Saves the full image as lossless PNG under the .jpg name before cropping, which
		        // is why loaditem crops after reading the cache.
		        theimage.compress(Bitmap.CompressFormat.PNG, 100, fos);
		        fos.close();
		        theimage=RoundedImageView.getCroppedBitmap(theimage, 150);
		        pricetext=params[1].toString();
			}
			catch(Exception e){mypath.delete();}
			return null;
		}
	}
	
	
	@Override
	protected void onStop() 
	{
	 super.onStop();
	 // Closes the analytics session opened in onStart.
	 FlurryAgent.onEndSession(Chat.this);
	}
}
