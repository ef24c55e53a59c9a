/*
 * Shows a pageable list of items fetched from a server, along with a navigation drawer of
 * shortcuts, a category spinner and a sub-category list. onCreateView reads the fragment
 * arguments, builds the views with loadview, starts the first request with loaditems, fills the
 * category spinner with getcats, and then attaches the listeners. loaditems chooses an endpoint
 * from wat. Its asynchronous callback parses the JSON reply into parallel lists behind the
 * Searchlist adapter and caches the raw reply in SharedPreferences under Jsonkey, the key also
 * handed to the Buy activity on a tap. firstload decides whether a request restarts the list and
 * overwrites the cache, or appends to both, while start and stop move through the results ten at a
 * time. onResume rebuilds the drawer shortcuts and the login header, and reloads when
 * Shared.resumelist is 2.
 */
package com.obsaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.Searchlist;
import com.obsaren.adapter.Spinad;
import com.obsaren.json.CatJson;
import com.obsaren.json.ItemJson;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.Shared;
import com.obsaren.net.Storereg;
import com.obsaren.net.TheObserver;
import com.obsaren.other.SearchAction;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchTerms extends Fragment{
	/**
	 * Sub-category names of the selected category, rebuilt by loadinfo and shown in the drawer
	 * list; drawer click positions index into it after the header offset is removed.
	 */
	ArrayList<String> mPlanetTitles;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	ItemJson items;
	ItemJson items2;
    Tracker t;
    View view;
    View empty;
	ListView searchlist;
	/**
	 * Parallel per-item lists: in one callback each parsed item appends exactly one entry to each
	 * of these, so the same index refers to the same item across all of them; loaditems clears and
	 * fills these same objects before notifying the adapter built from them.
	 */
	ArrayList<String> itemx;
	ArrayList<String> price;
	ArrayList<String> curr;
	ArrayList<String> other1;
	ArrayList<String> other2;
	ArrayList<String> url;
	ArrayList<String> nego;
	/**
	 * Gets one entry per parsed page holding that page's item count; the firstload reset does not
	 * clear it.
	 */
	ArrayList<Integer> itemCounts;
	ArrayList<String> xx;
    /**
     * Category names, ids and tile drawables for the spinner adapter, filled in step by getcats.
     */
    ArrayList<String> cats;
    ArrayList<Integer> catid;
    ArrayList<Integer> cols;
	Searchlist adapter;
    LayoutInflater inf;
    Spinner head;
    Spinad spinad;
    ArrayList<String> drawarray;
    ArrayAdapter<String> adapt;
    TextView login;
    TextView adsearch;
	/**
	 * Selects the endpoint in loaditems (6, 1, 2, 3 or any other value) and hides the sort button
	 * for 6, 2 and 0; every sort menu choice switches it to 3.
	 */
	int wat;
    int category;
    CatJson categories;
    LinearLayout lin;
    ListPopupWindow subs;
    int subcatid;
    String sort;
    String term;
    MenuItem sortbut;
    ArrayList<String> pending;
    View header;
    View footer;
    View foot;

	String Searchstring = "";
	SharedPreferences prefs;
	/**
	 * SharedPreferences key for the cached JSON reply; loaditems reassigns it for each wat before
	 * sending the request.
	 */
	String Jsonkey="items";
	ImageButton ops;
	ProgressDialog prog;
	int shopid;
	String shopname;
	ImageView pen;
	Typeface typeface;
	Typeface typeface2;
	TextView nope;
	Button load;
    /**
     * Query values sent only with the wat 3 search request; an empty bydate or byprice sends the
     * parameter with an empty value.
     */
    String filter="1";
    String bydate="";
    String byprice="";
    MenuItem freeairtime;
    /**
     * Appended to the search_more request exactly as given, so it has to carry its own leading "&"
     * separators.
     */
    String searchparams="";
    int wc=0;
    /**
     * Result window sent as start and stop; each "load more" tap adds 10 to both, so 0/10 becomes
     * 10/20.
     */
    int start=0;
    int stop=10;
    SwipeRefreshLayout refresher;
    /**
     * When true, the next loaditems resets the window and lists and overwrites the cached JSON;
     * the first successful parse sets it back to false so later pages append.
     */
    boolean firstload=true;




    /**
     * Eighteen tile drawables, the same nine colours twice; getcats gives category i the entry
     * color[i].
     */
    int[] color={R.drawable.tilebluelight,R.drawable.tilegreen,R.drawable.tileorange,R.drawable.tileyellow,R.drawable.tilepurple,R.drawable.tilered,R.drawable.tilelime,R.drawable.tileblue,R.drawable.tilepink,R.drawable.tilebluelight,R.drawable.tilegreen,R.drawable.tileorange,R.drawable.tileyellow,R.drawable.tilepurple,R.drawable.tilered,R.drawable.tilelime,R.drawable.tileblue,R.drawable.tilepink};
    /**
     * Plain colours in the same order as color, indexed by category in onResume for the login
     * header background.
     */
    int[] color2={R.color.bluelight,R.color.green,R.color.orange,R.color.yellow,R.color.purple,R.color.red,R.color.limegreen,R.color.darkblue,R.color.pink,R.color.bluelight,R.color.green,R.color.orange,R.color.yellow,R.color.purple,R.color.red,R.color.limegreen,R.color.darkblue,R.color.pink};

	OnHeadlineSelectedListener mCallback;
	Onloadthhread mCallback2;
    SearchAction msearchaction;

	/**
	 * The host activity has to implement both callback interfaces; a failed cast is rethrown as a
	 * ClassCastException naming the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnHeadlineSelectedListener) activity;
			mCallback2 = (Onloadthhread) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}
	
		
		
		 /**
		  * Forwards the change to the drawer toggle; mDrawerToggle exists only after loadview has
		  * run from onCreateView.
		  */
		 @Override
			public void onConfigurationChanged(Configuration newConfig) {
			        super.onConfigurationChanged(newConfig);
			        // Pass any configuration change to the drawer toggle
			        mDrawerToggle.onConfigurationChanged(newConfig);
			    }

		 
		 /**
		  * Syncs the toggle indicator with the drawer's open or closed state once the activity has
		  * been created, which follows onCreateView, so the toggle is already built.
		  */
		 @Override
			public void onActivityCreated(Bundle savedInstanceState) {
			        super.onActivityCreated(savedInstanceState);
			        // Sync the toggle state after onRestoreInstanceState has occurred.
			        mDrawerToggle.syncState();
			    }
	 
		 @Override
		    public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        // Without this the fragment's onCreateOptionsMenu would not be called and the
		        // search and sort items would not appear.
		        setHasOptionsMenu(true);
            }

		 @Override
		 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			 super.onCreateOptionsMenu(menu, inflater);
			 getActivity().getMenuInflater().inflate(R.menu.mypage, menu);

		     MenuItem searchItem = menu.findItem(R.id.action_search);
             sortbut = menu.findItem(R.id.overflow2);
             // The sort button is hidden for wat 6, 2 and 0 and shown for every other value.
             if(wat==6||wat==2||wat==0){
                 sortbut.setVisible(false);
             }

             msearchaction = (SearchAction) MenuItemCompat.getActionProvider(searchItem);
		     SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

             searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                 @Override
                 public boolean onQueryTextChange(String newText) {
                     return false;
                 }

                 @Override
                 public boolean onQueryTextSubmit(String query) {

                     // Queries need at least three characters: "tv" only shows the toast, while
                     // "tvs" reopens Search with wat 3 and the query as shopname. Returning false
                     // lets the SearchView also perform its default action.
                     if (query.length() > 2) {

                         Intent openMain2 = new Intent(getActivity(), Search.class);
                         openMain2.putExtra("wat",3);
                         openMain2.putExtra("shopname", query);
                         openMain2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         startActivity(openMain2);
                     } else {
                         Toast.makeText(getActivity(), "Search term is too short", Toast.LENGTH_LONG).show();
                     }
                     return false;
                 }

             });

		 }



		 /* Handles item selections */
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
		    boolean handled = false;
		    // The drawer toggle gets the first chance at the item so that the app icon opens and
		    // closes the drawer.
		    if (mDrawerToggle.onOptionsItemSelected(item)) {
		        handled = true;
		    }
		    else if (item.getItemId() == R.id.action_free) {
		    	
		    	
		    	 // The presence of the "loggedin" key is the login flag used throughout this
		    	 // class.
		    	 if(!prefs.contains("loggedin")){
 		        	
 		    		new AlertDialog.Builder(SearchTerms.this.getActivity())
 						.setTitle("Win Airtime")
 						.setMessage("You need to Register to recieve your airtime")
 						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int which) {
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory(getString(R.string.Categoryid))
                                        .setAction("Free Login")
                                        .build());
 		                     	Intent openMain = new Intent(getActivity(), Login.class);
 		             			startActivity(openMain);
 							}
 						})
 						.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int which) {
 								// Do nothing.
 							}
 						}).create().show();
 				}else{
 					Intent openMain = new Intent(getActivity(), MainActivity.class);
 					startActivity(openMain);
 				}

		    }
            else if (item.getItemId() == R.id.action_priceh) {
                // Every sort choice restarts from the first page as a wat 3 search. bydate and
                // byprice keep their values between choices, so choosing "highest" and then
                // "newest" sends sort_date=newest together with sort_price=highest.
                wat=3;
                firstload=true;
                byprice="highest";
                loaditems();
            }
            else if (item.getItemId() == R.id.action_pricel) {
                 wat=3;
                firstload=true;
                 byprice="lowest";
                loaditems();
            }
            else if (item.getItemId() == R.id.action_date0) {
                wat=3;
                firstload=true;
                bydate="oldest";
                loaditems();
            }
            else  if (item.getItemId() == R.id.action_daten) {
                wat=3;
                firstload=true;
                bydate="newest";
                loaditems();
            }


		    // Items not matched above fall through to the default handling.
		    if (!handled) {
		        handled = super.onOptionsItemSelected(item);
		    }
		    return handled;
		 }



	/**
	 * The order matters: loadview creates refresher, load, nope and adapter, which loaditems uses
	 * at once, and spinad and head, which getcats fills. Missing int arguments read as 0, so a
	 * missing wat selects the plain search_more branch.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		inf=inflater;
		t = ((Tracks) getActivity().getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);

	    prefs = getActivity().getSharedPreferences(
  			  getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
	    
	    shopname = getArguments().getString("shopname");
	    shopid=getArguments().getInt("shopid");
	    wat=getArguments().getInt("wat");
	    category=getArguments().getInt("category");
        subcatid=getArguments().getInt("subcatid");
        sort=getArguments().getString("sort");
        searchparams=getArguments().getString("searchparams");
	    
	    view=inflater.inflate(R.layout.layout_search, container, false);
        // These views are inflated without a parent because they are added later as list header
        // and footer views.
        foot = inflater.inflate(R.layout.listfoot, null, false);
        header = inflater.inflate(R.layout.drawhead2, null, false);
        footer = inflater.inflate(R.layout.drawfoot, null, false);
	        
		loadview();
		loaditems();
        getcats();

        // A local "snyced-to-server" broadcast re-runs onResume, which refreshes the drawer and
        // the login header and reloads the list if Shared.resumelist is 2.
        act2InitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onResume();

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(act2InitReceiver,
                new IntentFilter("snyced-to-server"));

        // Pull-to-refresh goes back to the first page and replaces the list and the cached JSON.
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                firstload=true;
                loaditems();

            }
        });

        head.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The selected spinner position is taken as the category index into categories and
                // color2.
                category=head.getSelectedItemPosition();
                loadinfo(category);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

		login.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.Categoryid))
                        .setAction("Home Login")
                        .build());
		        // The label reads "Login" only when onResume found no login, so tapping a
		        // logged-in header does nothing besides sending the analytics event.
		        if (login.getText().equals("Login")) {

			     		Intent openMain = new Intent(getActivity(), Login.class);
			     		startActivity(openMain);
			       }
			}	  
	       });	


		adsearch.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.Categoryid))
                        .setAction("Advanced search")
                        .build());

					Intent openMain = new Intent(getActivity(), AdvancedSearch.class);
					startActivity(openMain);
				
			}	  
	       });
		
			ops.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.Categoryid))
                        .setAction("post an ad")
                        .build());

			     Intent openMain = new Intent(getActivity(), Sell2.class);
			     startActivity(openMain);
			 }	  
	       });
		
	        searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View itemView, int position,
	                    long id) {

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory(getString(R.string.Categoryid))
                            .setAction("item")
                            .build());

	            	// searchlist has no header views, so position is the index into the parallel
	            	// lists and into the cached reply stored under Jsonkey.
	            	Intent openMain = new Intent(getActivity(), Buy.class);
		     		openMain.putExtra("jsonkey", Jsonkey);

		     		openMain.putExtra("itemposition", position);
		     		openMain.putExtra("shopid", shopid);
		     		startActivity(openMain);
			}	  
	       });	
		
		load.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.Categoryid))
                        .setAction("load more items")
                        .build());
						 // The window moves forward by 10 while firstload stays false, so the new
						 // page is appended to the list and to the cached JSON.
						 start+=10;
					     stop+=10;
				        loaditems();

			 }
            
			
			});

        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // the drawer header takes position 0 and the footer the last one; neither is a
                // sub-category
                final int pos=position-1;
                if (pos < 0 || pos >= mPlanetTitles.size()) return;

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.Categoryid))
                        .setAction("by category")
                        .build());

                Intent openMain = new Intent(getActivity(), Search.class);
                openMain.putExtra("wat",1);
                openMain.putExtra("shopname", mPlanetTitles.get(pos));
                openMain.putExtra("category", category);
                openMain.putExtra("subcat", pos);
                // Reads the id from the same category and sub-category indices that loadinfo used
                // to build mPlanetTitles.
                openMain.putExtra("subcatid", categories.categories.get(category).sub_categories.get(pos).pk_i_id);
                openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(openMain);


            }
        });
	        
    return view;
	    
	  }

    private void loadview(){
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");	
        typeface2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-LightItalic.ttf");

        ops=(ImageButton)view.findViewById(R.id.buttonx2);
        refresher=(SwipeRefreshLayout)view.findViewById(R.id.refresher);
        refresher.setColorSchemeResources(R.color.purple,R.color.green,R.color.red,R.color.gold);
        TypedValue typed_value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
        // Offsets the refresh spinner by the action bar height so that it appears below the bar.
        refresher.setProgressViewOffset(false,0, getResources().getDimensionPixelSize(typed_value.resourceId));

        searchlist=(ListView)view.findViewById(R.id.listView1);
        prog = new ProgressDialog(getActivity());

        load=(Button)foot.findViewById(R.id.button1);
        nope=(TextView)foot.findViewById(R.id.textViewxx1);
        // The footer is added before setAdapter, which older platform versions require for list
        // header and footer views.
        searchlist.addFooterView(foot);

        drawarray = new ArrayList<String>();

        drawarray.addAll(Arrays.asList(getResources().getStringArray(R.array.drawhead)));


        itemx=new ArrayList<String>();
        price=new ArrayList<String>();
        curr=new ArrayList<String>();
        other1=new ArrayList<String>();
        other2=new ArrayList<String>();
        itemCounts=new ArrayList<Integer>();
        url=new ArrayList<String>();
        nego=new ArrayList<String>();
        cats=new ArrayList<String>();
        catid=new ArrayList<Integer>();
        cols=new ArrayList<Integer>();
        pending=new ArrayList<String>();
        xx=new ArrayList<String>();
        // The adapter is built from the list objects that loaditems later clears and appends to.
        adapter = new Searchlist(getActivity(), itemx,price,curr,other1,other2,url,nego,pending,xx);
        searchlist.setAdapter(adapter);


        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,
                0
        );
        mDrawerList = (ListView) view.findViewById(R.id.left_drawer);
        mPlanetTitles=new ArrayList<String>();
        // Set the adapter for the list view
        adapt = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, mPlanetTitles){

            @Override
            public View getView (int position, View convertView, ViewGroup parent){
                View v = super.getView(position, convertView, parent);

                // Only newly inflated rows get the typeface; a recycled convertView was already
                // styled when it was first created.
                if (convertView == null) {

                    ((TextView) v).setTypeface(typeface);
                }


                return v;
            }


        };


        login = (TextView) header.findViewById(R.id.textView1);
        adsearch = (TextView) header.findViewById(R.id.textView2);
        lin=(LinearLayout)header.findViewById(R.id.linlay1);
        head = (Spinner) header.findViewById(R.id.spinner1);
        spinad = new Spinad(getActivity(), cats,catid,cols);
        head.setAdapter(spinad);
        // The header holds the login text, the advanced search link, the shortcut container and
        // the category spinner, and it takes list position 0.
        mDrawerList.addHeaderView(header);
        mDrawerList.addFooterView(footer);
        mDrawerList.setAdapter(adapt);


    }
    private void loaditems(){
        // Shows the refresh spinner until the callback turns it off.
        refresher.setRefreshing(true);
        // A fresh load resets the window to 0/10 and empties the item lists before the request.
        if(firstload) {
            start=0;
            stop=10;
            itemx.clear();
            price.clear();
            curr.clear();
            other1.clear();
            other2.clear();
            url.clear();
            nego.clear();
            pending.clear();
            xx.clear();
        }



		// Both the "load more" button and the "nothing found" text stay hidden until the reply
		// decides which one applies.
		load.setVisibility(View.GONE);
		load.setTypeface(typeface2);
		nope.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		Connecttoserver submit2 = new Connecttoserver();
		submit2. setObserver(new TheObserver(){
               public void Callback(String s){
                  refresher.setRefreshing(false);
            	// The server rejected the stored credentials: the login flag and credentials are
            	// removed, OK or cancel opens Login, and onResume redraws the header in the
            	// logged-out state.
            	if(s.equals("INVALID USER")){
            		prefs.edit().remove("loggedin").commit();
            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            		 
           		 String title="You have been logged out";
                    String msg="You have been logged out";
                     alertDialogBuilder.setTitle(title);
                     alertDialogBuilder.setMessage(msg)
                    .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog,int id) {
                         Intent openMain = new Intent(getActivity(),Login.class);
           			  startActivity(openMain);
                          
                      }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                        public void onCancel(
                          DialogInterface dialog) {
                        	Intent openMain = new Intent(getActivity(),Login.class);
          			  startActivity(openMain);
                           
                        }
                        
                 });
                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
            		prefs.edit().remove("name").commit();
       				prefs.edit().remove("secret").commit();
       				prefs.edit().remove("user_id").commit();
       				prefs.edit().remove("adsleft").commit();
       				onResume();
            		
            		 }
        	else if(s.equals("")){
            	  
            	   nope.setVisibility(View.VISIBLE);
            	    
              }
         else if(s!=null){

                  try {
                      // The first page replaces the cached reply and later pages are joined with a
                      // comma, so "{a},{b}" followed by "{c}" is cached as "{a},{b},{c}", still a
                      // valid body for the same wrapping.
                      if (firstload) {
                          prefs.edit().putString(Jsonkey, s).commit();
                          firstload = false;
                      } else {
                          prefs.edit().putString(Jsonkey, prefs.getString(Jsonkey, "") + "," + s).commit();

                      }


                      Gson g = new Gson();
                      // The reply is a comma-separated run of item objects without brackets, so it
                      // is wrapped as {"items":[...]} for Gson.
                      items = g.fromJson("{\"items\":[" + s + "]} ", ItemJson.class);
                      itemCounts.add(items.items.size());
                      for (int i = 0; i < items.items.size(); i++) {
                          itemx.add(items.items.get(i).s_title);
                          price.add(items.items.get(i).i_price);
                          curr.add(items.items.get(i).fk_c_currency_code);
                          other1.add("Posted by " + items.items.get(i).s_contact_name);
                          other2.add(items.items.get(i).dt_pub_date);
                          // The link is built from a fixed base plus the item's s_path.
                          url.add("http://marketplace.example/" + items.items.get(i).s_path);
                          xx.add("x" + items.items.get(i).pk_i_id);
                          // An item without bargain counts as not negotiable. Any exception while
                          // parsing or reading items lands in the catch below and shows the
                          // "nothing found" text.
                          if ("true".equals(items.items.get(i).bargain)) {
                              nego.add("negotiable");
                          } else {
                              nego.add("");
                          }

                          if (items.items.get(i).pending != null) {
                              pending.add(items.items.get(i).pending);
                          } else {
                              pending.add("0");
                          }

                          // Reaching index 9 means the page filled the whole 10-item window, so
                          // more results may exist; a page of 9 or fewer leaves the button hidden.
                          if (i == 9) {

                              load.setVisibility(View.VISIBLE);


                          }
                      }
                  } catch (Exception e){
                    nope.setVisibility(View.VISIBLE);
                }

		   }
         // Runs after every outcome so the list reflects any cleared or appended rows.
         adapter.notifyDataSetChanged();

             }}
	     );
		// Jsonkey is assigned here, after the observer has been created but before the request is
		// sent; the callback reads the field when it runs.
		if(wat==6){
		 shopname="";
		 Jsonkey="latest";
		 // Only this request sends app_version; a missing deviceid is sent as "failed".
		 submit2.execute(getResources().getString(R.string.kadeal)+"recent_items.php?key=YOUR_API_KEY&start="+start+"&stop="+stop+"&device_id="+prefs.getString("deviceid","failed")+"&app_version="+prefs.getInt("appversion", 0));
	
		 }  
		else if(wat==1){
			 shopname="";
			 Jsonkey="items";
			 submit2.execute(getResources().getString(R.string.kadeal)+"items_list.php?key=YOUR_API_KEY&sub_cat_id="+subcatid+"&start="+start+"&stop="+stop+"&device_id="+prefs.getString("deviceid","failed"));
			
		 }  
		else if(wat==2){		 
		 Jsonkey="myshop";
		 shopname="";
		 // Unlike the other requests, this one uses the stored secret as its key and sends the
		 // user and shop ids.
		 submit2.execute(getResources().getString(R.string.kadeal)+"my_items.php?key="+prefs.getString("secret", "")+"&user_id="+prefs.getInt("user_id", 0)+"&shop_id="+shopid+"&start="+start+"&stop="+stop+"&device_id="+prefs.getString("deviceid","failed"));
		 
		}	
		else if(wat==3){
		 Jsonkey="search";
		 // Uri.encode escapes the query for the URL, so "red shoes" is sent as "red%20shoes".
		 submit2.execute(getResources().getString(R.string.kadeal)+"search.php?key=YOUR_API_KEY&str="+ Uri.encode(shopname)+ "&filter=" + filter + "&sub_cat_id=" + subcatid + "&user_id=" + prefs.getInt("user_id", 0) + "&sort_date=" + bydate + "&sort_price=" + byprice + "&start=" + start + "&stop=" + stop + "&device_id=" + prefs.getString("deviceid", "failed"));
		
		}	
        else{
            Jsonkey="search";
            // searchparams is appended after the encoded query without any encoding of its own.
            submit2.execute(getResources().getString(R.string.kadeal)+"search_more.php?key=YOUR_API_KEY&str="+ Uri.encode(shopname)+ searchparams+"&start="+start+"&stop="+stop+"&device_id="+prefs.getString("deviceid","failed"));

        }
        refresher.setRefreshing(true);
    }

    BroadcastReceiver act2InitReceiver;

    @Override
    public void onResume(){
        super.onResume();

        // Rebuilt on every resume so that the message count in the shortcut rows stays current.
        loaddrawer();

        // When logged out, the leftover credentials are removed and the shortcuts hidden; because
        // "name" has just been removed, the label falls back to "Login", which the header click
        // checks for.
        if(!prefs.contains("loggedin")){
            prefs.edit().remove("name").commit();
            prefs.edit().remove("secret").commit();
            prefs.edit().remove("user_id").commit();
            prefs.edit().remove("adsleft").commit();
            lin.setVisibility(View.GONE);
            login.setText(prefs.getString("name", "Login"));

        }else{
            lin.setVisibility(View.VISIBLE);
            login.setTextColor(getActivity().getResources().getColor(R.color.white));
            // The header colour follows the selected category through color2.
            login.setBackgroundColor(getActivity().getResources().getColor(color2[category]));
            login.setText(prefs.getString("name", "") + "\n" + getActivity().getResources().getString(R.string.adscount) + prefs.getInt("adsleft", 0));
        }


        // A missing "rereg" flag counts as true, so Storereg runs on every resume until the flag
        // is stored as false.
        if(prefs.getBoolean("rereg", true)){

            Storereg reg = new Storereg();
            reg.execute(getActivity(), 0);

        }

        // Another screen requests a full reload by setting Shared.resumelist to 2; resetting it to
        // 1 makes the reload happen only once.
        if(Shared.resumelist==2){
            firstload=true;
            loaditems();
            Shared.resumelist=1;
        }

    }

    private void getcats(){
        Gson g = new Gson();
        // Categories come from the JSON cached in preferences under "json"; the lists are appended
        // to without clearing, and onCreateView is the only caller.
        categories = g.fromJson(prefs.getString("json",""), CatJson.class);

        for(int i=0;i<categories.categories.size();i++) {
            cats.add(categories.categories.get(i).cat_name);
            catid.add(categories.categories.get(i).fk_i_category_id);
            cols.add(color[i]);

        }
        spinad.notifyDataSetChanged();
        // Restores the category that was passed in the arguments.
        head.setSelection(category);
    }


 	 
 	//Our Callback to pass values back to our associated activity
 	public interface OnHeadlineSelectedListener {
 		public void onArticleSelected(String first, String second);
 	}

 	public interface Onloadthhread {
 		public void onthreadloaded(String result);
 	}
    public void loaddrawer(){

        // Clearing first keeps repeated onResume calls from stacking duplicate shortcut rows.
        lin.removeAllViews();

        for(int i=0;i<drawarray.size();i++){
            View draws=inf.inflate(R.layout.drawhead,null,false);
            // The row index is stored as the tag so that the single click handler can tell the
            // rows apart.
            draws.setTag(i);
            TextView txt1=(TextView)draws.findViewById(R.id.textView1);

            TextView txt2=(TextView)draws.findViewById(R.id.textView2);
            txt1.setText(drawarray.get(i));
            // Only the third row shows a counter, the stored message count, which defaults to 0.
            if(i==2){
                txt2.setText(String.valueOf(prefs.getInt("nummess",0)));
            }
            draws.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch ((Integer)v.getTag() ) {

                        // Row 0 reopens Search with wat 6, which loads the recent items request.
                        case 0:
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.Categoryid))
                                    .setAction("recent items")
                                    .build());
                            Intent openMain2 = new Intent(getActivity(), Search.class);
                            openMain2.putExtra("wat",6);
                            openMain2.putExtra("shopname", "Recent Items");
                            openMain2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(openMain2);
                            break;
                        // Row 1 opens the user's own shop as wat 2, using the stored name and user
                        // id.
                        case 1:
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.Categoryid))
                                    .setAction("My Shop")
                                    .build());

                            Intent openMain3 = new Intent(getActivity(), Search.class);
                            openMain3.putExtra("wat",2);
                            openMain3.putExtra("shopname", prefs.getString("name", ""));
                            openMain3.putExtra("shopid", prefs.getInt("user_id", 0));
                            openMain3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(openMain3);
                            break;
                        case 2:
                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.Categoryid))
                                    .setAction("Messages")
                                    .build());

                                Intent openMain = new Intent(getActivity(), TheChats.class);
                                openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(openMain);
                            break;
                        case 3:

                            t.send(new HitBuilders.EventBuilder()
                                    .setCategory(getString(R.string.Categoryid))
                                    .setAction("Friends")
                                    .build());
                            // Once "friends" is stored the list opens straight away; before that a
                            // notice is shown first, and its OK button starts the same activity
                            // with the same extras.
                            if(prefs.contains("friends")) {
                                Intent openMain4 = new Intent(getActivity(), Friends_dialog.class);
                                openMain4.putExtra("wat",2);
                                openMain4.putExtra("shopname", prefs.getString("name", ""));
                                openMain4.putExtra("shopid", prefs.getInt("user_id", 0));
                                openMain4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(openMain4);
                            }else{




                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Friends List")
                                        .setMessage("If this is your first time running this it may take some time")
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent openMain4 = new Intent(getActivity(), Friends_dialog.class);
                                                openMain4.putExtra("wat",2);
                                                openMain4.putExtra("shopname", prefs.getString("name", ""));
                                                openMain4.putExtra("shopid", prefs.getInt("user_id", 0));
                                                openMain4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(openMain4);

                                            }
                                        })
                                        .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create().show();


                            }

                            break;

                        // Rows beyond index 3 have no action.
                        default:
                            break;


                    }

                }
            });

            lin.addView(draws);

        }
    }

    /**
     * Rebuilds the drawer's sub-category names for the given category. The only caller assigns
     * category to position first, so both indices point to the same category.
     */
    private void loadinfo(int position) {
        mPlanetTitles.clear();
        for (int i = 0; i < categories.categories.get(position).sub_categories.size(); i++) {
            mPlanetTitles.add(categories.categories.get(category).sub_categories.get(i).s_name);
        }
        adapt.notifyDataSetChanged();
    }
	  
	  @Override
    public void onDestroy() {
            // Unregisters the receiver that onCreateView registered, so the broadcast does not
            // reach a destroyed fragment.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(act2InitReceiver);
        super.onDestroy();

    }
	  }
