/*
 * Shows one marketplace listing taken from a list cached in shared preferences, then fetches its
 * full details from the server so the user can contact the seller, rate, share, browse related
 * listings, delete their own listing, or pay to publish a pending one. onCreate binds the views
 * and click handlers. onCreateOptionsMenu then calls loadinfo, which fills the basic fields from
 * the cached list at the intent's "itemposition" and calls loaditems. The reply to loaditems sets
 * sellerid, threadid, phone, url and the category ids that the handlers read later. Payment
 * choices flow from payforad into Payment or ShareDialog, and the meth and canupdate fields decide
 * which server request Payment sends.
 */
package com.obsaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.MySecondPager;
import com.obsaren.json.CatJson;
import com.obsaren.json.Details;
import com.obsaren.json.ItemJson;
import com.obsaren.json.Payments;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.ServerHit;
import com.obsaren.net.Shared;
import com.obsaren.net.TheObserver;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen state is filled at different times: views in onCreate, menu items in onCreateOptionsMenu,
 * and seller data in the loaditems reply. Handlers that read these fields depend on those steps
 * having already run.
 */
public class Buy extends ActionBarActivity {

	MenuItem call;
	TextView head, price, curr, shop, browse, des, categ, subcateg, theloc, locale;
	EditText contact;
	String stitle, sprice, shopname;
	ShareActionProvider mShareActionProvider;
	TextView ratetext;
	Typeface typeface, typeface2;
	RatingBar rates;
	RatingBar rated;
	Button buyer, share, paynow;
	/**
	 * canupdate makes Payment choose between the package purchase request (true) and the
	 * pay-for-ad request (false). It also decides whether a bare "OK" reply counts as success.
	 * canresume is set when chat is opened, so that onResume reloads the details once on return.
	 */
	boolean canupdate = false,canresume=false;
	LinearLayout lin, lin2, lincat;
	private Menu mainMenu;
	SharedPreferences prefs;
	ProgressDialog prog;
	/**
	 * Payment method sent to the server: "credits" or "share". Package purchases pass their
	 * package number straight to Payment instead of using this field.
	 */
	String shopid, meth = "";
	LinearLayout ratelay;
	MenuItem shareItem;
	ProgressBar progbar;
	Tracker tracker;
	/**
	 * A phone value of "0" means the seller's number is not shown. The call action checks for that
	 * value before dialing.
	 */
	String phone,curency = "ugx";
	/**
	 * Stays 0 until the details reply arrives. It is then compared with the stored "user_id" to
	 * decide whether the viewer owns the listing.
	 */
	int sellerid;
	String itemid;
	MySecondPager mPagerAdapter;
	ViewPager mViewPager;
	ImageView im;
	/**
	 * Image URLs shown by the pager. The adapter is given this same list object, so adding to it
	 * and calling notifyDataSetChanged updates the pages.
	 */
	ArrayList<String> ima;
	/**
	 * x becomes 1 when the listing is pending payment, which keeps the share controls hidden when
	 * the details arrive. categid and subcategid come from the details reply.
	 */
	int x = 0,categid,subcategid;
	/**
	 * "0" means there is no conversation about this item yet. This value gates the rating control
	 * and the reload in onResume.
	 */
	String threadid = "0";
	CatJson categories;
	File mediaStorageDir;
	String spath = "";
	/**
	 * Cleared before the onResume reload, so images already in ima are not appended a second time.
	 */
	boolean canloadimages=true;
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			
			
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_buy, menu);
			// Both items stay hidden until the details reply decides whether the viewer is the
			// seller (call shown) and whether sharing is allowed (x == 0).
			shareItem=menu.findItem(R.id.action_share);
			// Fetch and store ShareActionProvider
	        mShareActionProvider = (ShareActionProvider) MenuItemCompat
	                .getActionProvider(shareItem);
	        call=menu.findItem(R.id.overflow);
	        call.setVisible(false);
	    	shareItem.setVisible(false);
			mainMenu=menu;
			// Details are asked for once the menu exists, because their reply shows its items.
			loadinfo();
			return super.onCreateOptionsMenu(menu);
		}
	
		// Builds the share intent
        private Intent getDefaultIntent() {
        	 // With an image Uri, the image is shared along with text naming the title, price,
        	 // currency and link. Otherwise the share is text only, with the price line as its
        	 // subject. Example: title "Phone", price "50000", currency "ugx" gives "Phone at
        	 // 50000 ugx " followed by url.
        	 Intent intent = new Intent();
        	 intent.setAction(Intent.ACTION_SEND);
        	 if(geturi()!=null){
        		 intent.putExtra(Intent.EXTRA_STREAM, geturi());
        		 intent.setType("image/*");
        		 intent.putExtra(Intent.EXTRA_TEXT, stitle+" at "+sprice+" "+curency+" "+url);
        	 }
        	 else{
        		 intent.setType("text/plain");
        		 intent.putExtra(Intent.EXTRA_SUBJECT, stitle+" at "+sprice+" "+curency+" ");
        		 intent.putExtra(Intent.EXTRA_TEXT,url);
        	 }
              return intent;
         }
        
     // Lets the user pick a phone number from the contacts
        private Intent getDefaultIntent2() {
        	 // The picked contact returns to onActivityResult under request code 1, which reads
        	 // its phone NUMBER column.
        	 Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        	    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
               return intent;
          }
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// Share needs no handling here because the ShareActionProvider already holds the
			// intent set in loaditems.
			if (item.getItemId() == R.id.action_share) {
			} else if (item.getItemId() == R.id.action_call) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.Categoryid))
						.setAction("Call Seller")
						.build());
				// The contact event is reported with the item id before the login check, so it is
				// sent even when the user is redirected to Login.
				ServerHit serve = new ServerHit();
				serve.execute(Buy.this, itemid);
				// The user is treated as logged out only when both "secret" and "name" are
				// missing; either one alone lets the action continue.
				if (!prefs.contains("secret") && !prefs.contains("name")) {
					 Intent newpostIntent2 = new Intent(Buy.this, Login.class);
		                startActivity(newpostIntent2);}
				else{
				// phone is assigned only in the details reply, so this branch relies on that reply
				// having arrived.
				if (!phone.equals("0")) {

					String uri = "tel:" + phone;
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(uri));
					startActivity(intent);
				} else {
					AlertDialog.Builder nonum = new AlertDialog.Builder(Buy.this);
					nonum.setTitle("Can't Call");
					nonum.setMessage("This User's Number Is Private. Please Contact Using Messaging");
					nonum.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}

							});
					nonum.create().show();
				}
			}
			}
			else if (item.getItemId() == R.id.action_sendmessage) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.Categoryid))
						.setAction("Messeges Seller")
						.build());
				ServerHit serve = new ServerHit();
				serve.execute(Buy.this, itemid);
				if (!prefs.contains("secret") && !prefs.contains("name")) {
					 Intent newpostIntent2 = new Intent(Buy.this, Login.class);
		                startActivity(newpostIntent2);}
				else{
				// Lets onResume reload the details after chat returns, so a thread id created
				// there can be picked up.
				canresume=true;
				Intent openMain = new Intent(Buy.this, Chat.class);
				// The item id is stored under "id" in prefs as well as being passed as an extra.
				prefs.edit().putString("id", itemid).commit();
				openMain.putExtra("sellerid", sellerid);
				openMain.putExtra("itemid", itemid);
				openMain.putExtra("threadid", threadid);
				startActivity(openMain);}
			}
			return super.onOptionsItemSelected(item);
		}
	
		int rowIndex=0;
	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation behaves like Back and finishes this screen, rather than recreating a
		// parent screen.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	String url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker=((Tracks) getApplication()).getTracker(
				Tracks.TrackerName.APP_TRACKER);
		// Removes cached entries whose names start with "see" from the external cache each time
		// the screen is created.
		deleteCache(this);
		ActionBar action = getSupportActionBar();
		action.setTitle("Item details");
		// Row index from the "r" extra, 0 when the extra is absent.
		rowIndex=getIntent().getIntExtra("r", 0);
		action.setDisplayHomeAsUpEnabled(true);
		prog = new ProgressDialog(this);
		prog.setMessage("Processing Your Request");
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		typeface2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
		setContentView(R.layout.layout_buy);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		ima = new ArrayList<String>();
		// The adapter receives the ima list itself, so later additions appear after
		// notifyDataSetChanged.
		mPagerAdapter = new MySecondPager(this, ima,false);
		mViewPager.setAdapter(mPagerAdapter);
		lin2 = (LinearLayout) findViewById(R.id.linlayz);
		lincat = (LinearLayout) findViewById(R.id.lincat);
		prefs = getSharedPreferences(getResources().getString(R.string.prefs),
				Context.MODE_PRIVATE);
		buyer = (Button) findViewById(R.id.button1);
		share = (Button) findViewById(R.id.button3);
		paynow = (Button) findViewById(R.id.button4);
		buyer.setTypeface(typeface);
		share.setTypeface(typeface);
		rates = (RatingBar) findViewById(R.id.ratingBar1);
		ratelay = (LinearLayout) findViewById(R.id.rates);
		head = (TextView) findViewById(R.id.textView1);
		theloc = (TextView) findViewById(R.id.textViewloc);
		ratetext = (TextView) findViewById(R.id.button2);
		ratetext.setTypeface(typeface);
		head.setTypeface(typeface);
		price = (TextView) findViewById(R.id.textView4);
		price.setTypeface(typeface2);
		curr = (TextView) findViewById(R.id.textView8);
		curr.setTypeface(typeface2);
		categ = (TextView) findViewById(R.id.textViewnew1);
		subcateg = (TextView) findViewById(R.id.textViewnew2);
		des = (TextView) findViewById(R.id.textView3);
		des.setTypeface(typeface);
		browse = (TextView) findViewById(R.id.textView5);
		shop = (TextView) findViewById(R.id.textView7);
		shop.setTypeface(typeface);
		progbar = (ProgressBar) findViewById(R.id.progressBar1);

		ratelay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.Categoryid))
						.setAction("rate")
						.build());
				
				// ratetext is made visible only when a thread exists and the viewer is not the
				// seller, so its visibility also serves as permission to rate.
				if (ratetext.isShown()) {
					AlertDialog.Builder rate = new AlertDialog.Builder(Buy.this);
					rate.setTitle("RATE");
					rate.setMessage("Give " + shop.getText() + " A Rating Of");

					View vi = getLayoutInflater().inflate(R.layout.rate_dial,
							null);
					rate.setView(vi);
					rated = (RatingBar) vi.findViewById(R.id.ratingBar1);
					rate.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									tracker.send(new HitBuilders.EventBuilder()
									.setCategory(getString(R.string.Categoryid))
									.setAction("send rate")
									.build());
									Gson g = new Gson();
									try {
										ItemJson items2 = g.fromJson(
												itemsjson(),
												ItemJson.class);
										// The chosen rating is kept in therate so the success
										// callback in Rating can show it on the main rating bar.
										therate = rated.getRating();
										// The item id is read again from the cached list at the
										// intent's position. Any parsing or index failure is
										// swallowed, and then no rating is sent.
										Rating(
												items2.items.get(
														getIntent()
																.getIntExtra(
																		"itemposition",
																		0)).pk_i_id,
												sellerid, rated.getRating());
									} catch (Exception eee) {
									}
								}
							});
					rate.setNegativeButton(getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}

							});
					rate.create().show();
				} else {
					Toast.makeText(Buy.this,
							"You Can Not Rate Till You Have Made Contact With The Seller Over This Item", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		// loadinfo makes paynow visible only for listings whose pending flag is "1".
		paynow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.Categoryid))
						.setAction("pay for ad")
						.build());
				payforad();
				
			}
		});
		lin2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(getString(R.string.Categoryid))
						.setAction("browse shop")
						.build());
				// browse becomes visible only for viewers who are not the seller, so only they can
				// open Search with "wat" 2 and the seller id as "shopid".
				if (browse.isShown()) {
					Intent openMain = new Intent(Buy.this, Search.class);
					openMain.putExtra("shopname", shop.getText());
					openMain.putExtra("wat", 2);
					openMain.putExtra("shopid", sellerid);
					startActivity(openMain);
				}
			}
		});
		buyer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label set in loaditems decides what the button does. The literal strings
				// here must match the text of R.string.conseller and R.string.delpost for either
				// branch to run.
				if (buyer.getText().equals("Contact Seller")) {
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.Categoryid))
							.setAction("contact seller")
							.build());
					// Opens the overflow menu item that groups the call and message actions.
					mainMenu.performIdentifierAction(R.id.overflow, 0);
				} else if (buyer.getText().equals("Delete Ad")) {
					tracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.Categoryid))
					.setAction("delete post")
					.build());
					AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
					alert.setTitle(getResources().getString(R.string.delpost));
					alert.setMessage(getResources().getString(R.string.udelete));
					alert.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									try {
										Gson g = new Gson();
										ItemJson items2 = g.fromJson(
												itemsjson(),
												ItemJson.class);
										// The item id is re-read from the cached list. Deleting's
										// reply then shows a result dialog, and the screen
										// finishes on success.
										Deleting(items2.items.get(
												getIntent().getIntExtra(
														"itemposition", 0)).pk_i_id);
										// Set as soon as the delete request has been started,
										// before any reply arrives.
										Shared.resumelist=2;
									} catch (Exception eee) {
									}

								}
							});
					alert.setNegativeButton(getResources().getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alert.create();
					alert.show();
				}
			}
		});

		lincat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens Search with "wat" 1, the subcategory name and id, and the category index
				// found by getcats from the shown category name.
				Intent openMain = new Intent(Buy.this, Search.class);
				openMain.putExtra("wat", 1);
				openMain.putExtra("shopname", subcateg.getText().toString());
				openMain.putExtra("category",getcats(categ.getText().toString()));
				openMain.putExtra("subcatid", subcategid);
				startActivity(openMain);
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.Categoryid))
				.setAction("share")
				.build());
				startActivity(Intent.createChooser(getDefaultIntent(),getResources().getString(R.string.shareto)));
			}
		});

		
	}

	/**
	 * Reads the item at "itemposition" (default 0) from the cached list and fills the title,
	 * price, currency, seller name and description. It keeps title, price, currency, id and thread
	 * id for the share and contact actions. A pending listing shows the pay button and opens the
	 * payment chooser immediately. Any failure, such as a missing key or a position past the end
	 * of the list, is swallowed and leaves the fields unchanged.
	 */
	private void loadinfo() {

		try {
			Gson g = new Gson();
			ItemJson items2 = g.fromJson(itemsjson(), ItemJson.class);
			head.setText(items2.items.get(getIntent().getIntExtra("itemposition", 0)).s_title);
			stitle=items2.items.get(getIntent().getIntExtra("itemposition", 0)).s_title;
			price.setText(items2.items.get(getIntent().getIntExtra("itemposition", 0)).i_price);
			sprice=items2.items.get(getIntent().getIntExtra("itemposition", 0)).i_price;
			curr.setText(items2.items.get(getIntent().getIntExtra("itemposition", 0)).fk_c_currency_code);
			curency=items2.items.get(getIntent().getIntExtra("itemposition", 0)).fk_c_currency_code;
			shop.setText(items2.items.get(getIntent().getIntExtra("itemposition", 0)).s_contact_name);
			des.setText(items2.items.get(getIntent().getIntExtra("itemposition", 0)).s_description);
			itemid = items2.items.get(getIntent().getIntExtra("itemposition", 0)).pk_i_id;
			threadid = items2.items.get(getIntent().getIntExtra("itemposition", 0)).thread_id;
			// pending is compared through toString, so a value of "1" marks a listing waiting for
			// payment. x = 1 then keeps the share controls hidden when the details arrive.
			if (items2.items.get(getIntent().getIntExtra("itemposition", 0)).pending != null) {
				if (items2.items.get(getIntent().getIntExtra("itemposition", 0)).pending.toString().equals("1")) {
					paynow.setVisibility(View.VISIBLE);
					payforad();
					x = 1;
				}
			}
			// Details are requested for the same item's id, so the reply describes the listing on
			// screen.
			loaditems(items2.items.get(getIntent().getIntExtra("itemposition", 0)).pk_i_id);
		} catch (Exception eee) {}
		}

	/**
	 * Requests item_details.php with the item id plus the stored key, user id and device id. The
	 * reply is parsed as Details, and only its first entry is used.
	 */
	private void loaditems(String pk_i_id) {
		
		Connecttoserver submit = new Connecttoserver();
		submit.setObserver(new TheObserver() {

			@Override
			public void Callback(String str) {
				// The progress bar is hidden on every reply, including null, before any parsing.
				progbar.setVisibility(View.GONE);
				try {
					if (str != null) {
						Gson g = new Gson();
						// The raw reply is also kept in prefs under "image".
						prefs.edit().putString("image", str).commit();
						Details items1 = g.fromJson(str, Details.class);
						    sellerid = items1.items.get(0).seller_id;
							threadid = items1.items.get(0).thread_id;
							phone=items1.items.get(0).phone_mobile;
							url=items1.items.get(0).url;
							categid= items1.items.get(0).category_id;
							subcategid=items1.items.get(0).sub_category_id;
							categ.setText(items1.items.get(0).category);
							subcateg.setText(items1.items.get(0).sub_category);
							// The category's position in the cached list picks its color from
							// color2; for example, index 3 gives R.color.yellow. Indices 0 to 17
							// are covered. A larger index throws into the catch, and the remaining
							// fields of this callback stay unset.
							categ.setTextColor(getResources().getColor(color2[getcats(items1.items.get(0).category)]));
							subcateg.setTextColor(getResources().getColor(color2[getcats(items1.items.get(0).category)]));
							theloc.setText(items1.items.get(0).location);
							lincat.setVisibility(View.VISIBLE);
							if(x==0){
							mShareActionProvider.setShareIntent(getDefaultIntent());
							shareItem.setVisible(true);
							share.setVisibility(View.VISIBLE);
							}
							buyer.setVisibility(View.VISIBLE);
							// The viewer is the seller when the stored user_id (default 0) equals
							// seller_id. In that case the button becomes delete, and the call,
							// browse and rating controls stay hidden.
							if (prefs.getInt("user_id", 0) == items1.items.get(0).seller_id) {
								buyer.setText(getResources().getString(R.string.delpost));
							} else {
								// Rating is offered only when a conversation about this item
								// already exists.
								if (!threadid.equals("0")) {
									ratetext.setVisibility(View.VISIBLE);
								}
								call.setVisible(true);
								browse.setVisibility(View.VISIBLE);
								buyer.setText(getResources().getString(R.string.conseller));
							}
							rates.setRating(items1.items.get(0).rating);
							// Each picture path is prefixed with the fixed server address before
							// being added to the pager list.
							if(canloadimages){
							for(int i=0;i<items1.pix.size();i++){
								ima.add("http://market.example/"+items1.pix.get(i).s_path);}
							mPagerAdapter.notifyDataSetChanged();}
						} 
				} catch (Exception eee) {
				}
			}
		});
		// A missing secret falls back to a placeholder string, and a missing device id falls back
		// to "failed".
		submit.execute(getResources().getString(R.string.kadeal)+
	             "item_details.php?pk_i_id="+pk_i_id+"&key="+prefs.getString("secret", "YOUR_DEFAULT_KEY")+
	             "&user_id="+prefs.getInt("user_id", 0)+"&device_id="+prefs.getString("deviceid", "failed"));
}
	/**
	 * Sends delete_item.php for the item. Only a reply of exactly "OK" counts as deleted; after
	 * that, either confirming or cancelling the dialog finishes the screen. Any other reply shows
	 * a failure dialog and keeps the screen open.
	 */
	private void Deleting(String pk_i_id) {
		
		Connecttoserver submit = new Connecttoserver();
		submit.setObserver(new TheObserver() {

			@Override
			public void Callback(String str) {

					if (str.equals("OK")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Buy.this);
						alert.setTitle(getResources().getString(R.string.delpost));
						alert.setMessage(getResources().getString(R.string.hasdel))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												finish();
											}
										});
						// Dismissing the success dialog with Back also finishes the screen, just
						// as the OK button does.
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface arg0) {
finish();								
							}
						});
						alert.create().show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Buy.this);
						alert.setTitle(getResources().getString(R.string.failed));
						alert.setMessage(getResources().getString(R.string.fdelete))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
											}
										});
						alert.create().show();
					}
				}
			
		});
		submit.execute(getResources().getString(R.string.kadeal)+
	             "delete_item.php?pk_i_id="+pk_i_id+"&key="+prefs.getString("secret", "")+
	             "&user_id="+prefs.getInt("user_id", 0)+"&device_id="+prefs.getString("deviceid", "failed"));
}
	float therate = 0;
	/**
	 * Sends rate.php with the item id, the rating f and shopId, which callers pass as the seller
	 * id. A reply of "OK" shows therate on the rating bar and a success dialog; anything else
	 * shows a failure dialog.
	 */
	private void Rating(String pk_i_id,int shopId, float f) {
		
		Connecttoserver submit = new Connecttoserver();
		submit.setObserver(new TheObserver() {

			@Override
			public void Callback(String str) {

					if (str.equals("OK")) {
						rates.setRating(therate);
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Buy.this);
						alert.setTitle(getResources().getString(R.string.rate));
						alert.setMessage(getResources().getString(R.string.srate))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
											}
										});
						alert.create().show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Buy.this);
						alert.setTitle(getResources().getString(R.string.failed));
						alert.setMessage(getResources().getString(R.string.frate))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
											}
										});
						alert.create().show();
					}
				}
			
		});
		submit.execute(getResources().getString(R.string.kadeal)+
	             "rate.php?pk_i_id="+pk_i_id+"&key="+prefs.getString("secret", "")+
	             "&user_id="+prefs.getInt("user_id", 0)+"&rating="+f+"&shop_id="+shopId+"&device_id="+prefs.getString("deviceid", "failed"));
}
	
	/**
	 * Lists payment choices from R.array.Payby, with the stored credit count in the title. Choice
	 * 0 spends a credit through Payment with meth "credits". Choice 1 opens the package list and
	 * calls Payment with the package number and canupdate true. Any other choice goes to
	 * ShareDialog.
	 */
	private void payforad() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Buy.this);
		builder.setTitle(getResources().getString(R.string.picmethod)+"\nYou Have "+prefs.getInt("adsleft", 0)+" Credits Left")
				.setItems(R.array.Payby,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (which==0) {
									tracker.send(new HitBuilders.EventBuilder()
									.setCategory(getString(R.string.Categoryid))
									.setAction("pay with ads left")
									.build());
									// With 0 credits left, the failure dialog's OK finishes the
									// screen instead of returning to the chooser.
									if(prefs.getInt("adsleft", 0)==0){
										AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
										alert.setTitle("Failure");
										alert.setMessage("You Now Have No Ads Credits ")
												.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,int id) {
																finish();}});
										alert.create().show();
									}
									else{
									meth = "credits";
									// canupdate must be false before Payment runs, so that Payment
									// sends pay.php rather than update_profile.php.
									canupdate=false;
									Gson g = new Gson();
									try {
										ItemJson items2 = g.fromJson(itemsjson(), ItemJson.class);
										Payment(
												items2.items.get(getIntent()
														.getIntExtra(
																"itemposition",
																0)).pk_i_id,
												meth,"");
									} catch (Exception eee) {
									}
								}
								}
								else if (which==1) {
									tracker.send(new HitBuilders.EventBuilder()
									.setCategory(getString(R.string.Categoryid))
									.setAction("pay with buy ads")
									.build());
								AlertDialog.Builder builder2 = new AlertDialog.Builder(
										Buy.this);
								builder2.setTitle(
										getResources().getString(R.string.wcbuy))
										.setItems(R.array.prices,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// packages are numbered from 1
														int i = which + 1;
														try {
															Gson g = new Gson();
															ItemJson items2 = g.fromJson(
																	itemsjson(),
																	ItemJson.class);
															// Routes Payment to the profile update with buy set
															// to the package number. For example, the third
															// entry (which 2) sends buy=3.
															canupdate=true;
															Payment(
																	items2.items
																			.get(getIntent()
																					.getIntExtra(
																							"itemposition",
																							0)).pk_i_id,
																	""+i,"");
														} catch (Exception eee) {
														}
													}
												});

								builder2.create().show();
							}
								else {
									ShareDialog(which);
							}
						}
					});

			builder.create().show();
	}

	/**
	 * Shows the progress dialog, then sends one of two requests, chosen by canupdate. In the
	 * reply, a package purchase succeeds on a bare "OK". Any other reply is parsed as Payments,
	 * and the first payment_details entry decides which dialog appears. Success dialogs finish the
	 * screen, optionally after opening the share chooser.
	 */
	private void Payment(String pk_i_id, String meth, String sharenumber) {
		prog.show();
		Connecttoserver submit = new Connecttoserver();
		submit.setObserver(new TheObserver() {

			@Override
			public void Callback(String str) {
				prog.hide();
				Gson g = new Gson();
				// Set for every reply, whatever its outcome.
				Shared.resumelist=2;
				// A package reply other than "OK" falls through to the Payments parse. If that
				// parse fails, the generic failure dialog is shown.
				if(canupdate && str.equals("OK")){
					AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
					alert.setTitle("Success");
					alert.setMessage(R.string.waitformobile)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}});
					alert.create().show();
					
				}
				else{
				try {
					Payments pays = g.fromJson(str, Payments.class);
					// ads_left is saved before the status is checked, so payforad's title shows
					// the server's latest count even after a failed payment.
					prefs.edit()
					.putInt("adsleft",pays.payment_details.get(0).ads_left)
					.commit();
					if (pays.payment_details.get(0).pay_status.toString()
							.equals("OK")) {
						if (pays.payment_details.get(0).pay_method.toString()
								.equals("credits")) {
							// The tracker is fetched again from the application before the
							// screen-view hit is sent.
							tracker = ((Tracks) Buy.this
									.getApplication()).getTracker(
											Tracks.TrackerName.APP_TRACKER);
							tracker.setScreenName("Paid Successfully");
							tracker.send(new HitBuilders.AppViewBuilder().build());
							AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
							alert.setTitle(R.string.success);
							alert.setMessage(
									"You Now Have "+pays.payment_details.get(0).ads_left+"  Credits. Your Ad Will Be Available Shortly.\n Do You Want To Share This Ad")
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog, int id) {
													startActivity(Intent.createChooser(getDefaultIntent(),getResources().getString(R.string.shareto)));
													finish();
												}
											}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int id) {
													finish();
													
												}
											});
							alert.create().show();
						} else if (pays.payment_details.get(0).pay_method
								.toString().equals("share")) {
							AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
							alert.setTitle(R.string.success);
							alert.setMessage(
									"Your Ad Will Be Available Shortly.\n Do You Want To Share This Ad")
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog, int id) {
													startActivity(Intent.createChooser(getDefaultIntent(),getResources().getString(R.string.shareto)));
													finish();
												}
											}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int id) {
													finish();
													
												}
											});
							alert.create().show();
						}
					} else if (pays.payment_details.get(0).pay_status
							.toString().equals("DUPLICATE_NUMBER")) {
						// DUPLICATE_NUMBER gets its own message. This dialog and the generic one
						// below have no buttons.
						AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
						alert.setTitle(getResources().getString(R.string.failed));
						alert.setMessage(R.string.already);
						alert.create().show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
						alert.setTitle(getResources().getString(R.string.failed));
						alert.setMessage(getResources().getString(R.string.fpay));
						alert.create().show();
					}
				} catch (Exception eee) {
					// A parse failure, an empty details list or a null status lands here and shows
					// the generic failure message.
					AlertDialog.Builder alert = new AlertDialog.Builder(Buy.this);
					alert.setTitle(getResources().getString(R.string.failed));
					alert.setMessage(getResources().getString(R.string.fpay))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

					alert.create().show();
				}
			}
		}});
		
		// pay.php takes the item id, the method and share_number, which is empty unless paying by
		// share. update_profile.php sends empty mmoney, location and sub_location with buy and the
		// stored "code".
		if (canupdate==false) {
			submit.execute(getResources().getString(R.string.kadeal)
		             +"pay.php?pk_i_id="+pk_i_id+"&key="+prefs.getString("secret", "")+
		             "&user_id="+prefs.getInt("user_id", 0)+"&pay_with="+meth+"&share_number="+sharenumber+"&device_id="+prefs.getString("deviceid", "failed"));}
		else{
		submit.execute(
				 getResources().getString(R.string.kadeal)+ 
			"update_profile.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+
			"&mmoney="+"&buy="+meth+"&location="+"&sub_location="+"&code="+prefs.getString("code", "")+
			"&device_id="+prefs.getString("deviceid", "failed"));}
}
	/**
	 * Asks for a phone number, either typed or picked from contacts. It sets meth to "share" and
	 * canupdate to false before any Payment, so the pay.php request is used.
	 */
	private void ShareDialog(int which) {
		tracker.send(new HitBuilders.EventBuilder()
		.setCategory(getString(R.string.Categoryid))
		.setAction("pay with share")
		.build());
		meth = "share";
		canupdate=false;
		AlertDialog.Builder builder2 = new AlertDialog.Builder(Buy.this);
		View v = getLayoutInflater().inflate(R.layout.share, null);
		// Kept in a field so onActivityResult can fill it with the picked number.
		contact = (EditText) v.findViewById(R.id.EditText1);
		Button getcontact = (Button) v.findViewById(R.id.button1);
		getcontact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivityForResult(getDefaultIntent2(), 1);
			}
		});
		builder2.setTitle(getResources().getString(R.string.sharenum));
		builder2.setView(v).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Input shorter than 9 characters is rejected, and the dialog's OK reopens
				// payforad. Otherwise the text is sent with "256" prefixed; for example,
				// "712345678" becomes share_number "256712345678".
				if (contact.getText().toString().equals("")
						|| contact.getText().toString().length() < 9) {
					AlertDialog.Builder builder4 = new AlertDialog.Builder(
							Buy.this);
					builder4.setTitle(
							getResources().getString(R.string.fnumber))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											payforad();
										}
									});
					builder4.create().show();
				} else {
					Gson g = new Gson();
					try {
						ItemJson items2 = g.fromJson(
								itemsjson(),
								ItemJson.class);
						Payment(
								items2.items
										.get(getIntent().getIntExtra(
												"itemposition", 0)).pk_i_id,
								meth,"256"+contact.getText().toString());
					} catch (Exception eee) {
					}
				}
			}
		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder2.create().show();
	}
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
	  super.onActivityResult(reqCode, resultCode, data);

	  // Only request code 1, used by the contact picker in ShareDialog, is handled.
	  switch (reqCode) {
	    case (1) :
	      if (resultCode == Activity.RESULT_OK) {
	        Uri contactData = data.getData();
	        Cursor c =  getContentResolver().query(contactData, null, null, null, null);
	        if (c.moveToFirst()) {
	          int phoneIdx = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
	          String num = c.getString(phoneIdx);
	          // Strips spaces, dashes and parentheses, then keeps the last 9 characters. For
	          // example, "(071) 234-5678" becomes "0712345678" and then "712345678".
	          String num2=num.replace(" ", "");
	          String num3=num2.replace("-", "");
	          String num4=num3.replace(" ", "");
	          String num5=num4.replace(")", "");
	          String num6=num5.replace("(", "");
	          // keep only the last 9 digits of the number
	          String num7 = num6.length() > 9 ? num6.substring(num6.length() - 9) : num6;
	          contact.setText(num7);
	        }
	        // The cursor is closed whether or not a row was found.
	        c.close();
	      }
	      break;
	  }
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    
	        // Reloads only when threadid is still "0" and chat was opened from here. canloadimages
	        // is cleared so the pager does not get duplicate images.
	        if (threadid != null) {
	            if(threadid.equals("0") && canresume){
	              canresume=false;  
	              canloadimages=false;
	              loadinfo();
	            }
	        }
	    }
	
	/**
	 * Errors are ignored. getExternalCacheDir can return null when external storage is
	 * unavailable, and then nothing is deleted.
	 */
	public static void deleteCache(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Recurses only into children whose names start with "see" and returns false at the first
     * child that fails to delete, then deletes dir itself. A plain file skips the loop and is
     * deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
            	if(children[i].startsWith("see"))
            	{
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            	}
            }
        }
        return dir.delete();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		FlurryAgent
				.onStartSession(Buy.this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(Buy.this);
	}
	
	 /**
	  * Eighteen color ids, the same nine-color sequence repeated twice, indexed by a category's
	  * position in the cached list.
	  */
	 int[] color2={R.color.bluelight,R.color.green,R.color.orange,R.color.yellow,
 			R.color.purple,R.color.red,R.color.limegreen,R.color.darkblue,R.color.pink,R.color.bluelight,R.color.green,
 			R.color.orange,R.color.yellow,R.color.purple,R.color.red,R.color.limegreen,R.color.darkblue,R.color.pink};
	/**
	 * Parses the cached "json" category list on every call and returns the index of the first
	 * exact name match. The first category and an unknown name both return 0, so an unknown name
	 * gets the first color. This requires prefs "json" to hold a parsable category list.
	 */
	private int getcats(String category) {
		Gson g2 = new Gson();
		categories = g2.fromJson(prefs.getString("json", ""), CatJson.class);
		for (int i = 0; i < categories.categories.size(); i++) {
			if(categories.categories.get(i).cat_name.equals(category)){
				return i;	
			}
		}
		return 0;
	}
	
	/**
	 * The item list stored under "jsonkey": the "friendsitem" entry already holds a JSON array,
	 * while every other key holds bare objects that need wrapping in brackets.
	 */
	private String itemsjson() {
		// For example, a stored value {"a":1},{"b":2} under any key other than "friendsitem"
		// becomes {"items":[{"a":1},{"b":2}]}.
		String json = prefs.getString(getIntent().getStringExtra("jsonkey"), "");
		if (getIntent().getStringExtra("jsonkey").equals("friendsitem")) {
			return "{\"items\":" + json + "}";
		}
		return "{\"items\":[" + json + "]}";
	}

	 /**
	  * Builds a Uri for the fixed file see0.jpg in the external cache, which is the same prefix
	  * deleteCache removes. getDefaultIntent attaches this file when sharing.
	  */
	 public Uri geturi(){
        	File mypath=new File(getExternalCacheDir(),"see0.jpg");
        	return Uri.fromFile(mypath);
    }
}
