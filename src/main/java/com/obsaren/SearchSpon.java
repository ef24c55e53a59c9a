/*
 * Fragment that shows a paged list of sponsored items for one subcategory. onCreateView reads the
 * subcategory id, loadview builds the footer, the parallel lists and their adapter, and submitinfo
 * fetches the first page. Each response is parsed, appended to the lists and to the "sponsor"
 * preference string, and the adapter is refreshed. The load-more button moves the request window
 * ahead by ten and fetches again. A row click passes that preference key and the row position on
 * to Buy.
 */
package com.obsaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.Searchlist;
import com.obsaren.json.ItemJson;
import com.obsaren.net.Connecttoserver2;
import com.obsaren.net.TheObserver2;

import java.util.ArrayList;

public class SearchSpon extends Fragment {
	View view;
	Button load;
	int subcatid;
	ListView searchlist;
	int v;
	Searchlist adapter;
	ArrayList<String> itemx;
	ArrayList<String> price;
	ArrayList<String> curr;
	ArrayList<String> other1;
	ArrayList<String> other2;
	ArrayList<String> xx;
	ArrayList<Integer> itemCounts;
	ArrayList<String> url;
	ArrayList<String> nego;
	ArrayList<String> pending;
	/**
	 * Window sent to the server; the first request asks for start=0, stop=10, the next for 10 and
	 * 20.
	 */
	int start=0;
	int stop=10;
	View foot;
	TextView noItems;
	ItemJson items;
	SharedPreferences prefs;
	Tracker tracker;
	int module;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The application object must be a Tracks instance or this cast fails.
		tracker = ((Tracks) getActivity().getApplication()).getTracker(
				Tracks.TrackerName.APP_TRACKER);

		// The fragment must be created with an arguments bundle; a missing subcatid reads as 0.
		subcatid=getArguments().getInt("subcatid");
		view=inflater.inflate(R.layout.layout_general, container,false);
		foot=inflater.inflate(R.layout.listfoot, null,false);
		// loadview must run before submitinfo, which uses the button, prefs, lists and adapter it
		// sets up.
		loadview();
		submitinfo();

		searchlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.Categoryid))
				.setAction("item")
				.build()); 

				// Positions follow the order in which items were appended to both the lists and
				// the stored string, so a position names the same item in each.
				Intent openMain=new Intent(getActivity(),Buy.class);
				openMain.putExtra("jsonkey","sponsor");
				openMain.putExtra("itemposition",position);
				openMain.putExtra("r", module);

				startActivity(openMain);
			}});

		load.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {



				tracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.Categoryid))
				.setAction("Load more items")
				.build()); 

				start+=10;
				stop+=10;
				submitinfo();

			}
		});
		return view;
	}

	private void loadview() {
		searchlist=(ListView)view.findViewById(R.id.listView1);
		load=(Button)foot.findViewById(R.id.button1);
		noItems=(TextView)foot.findViewById(R.id.textViewxx1);
		searchlist.addFooterView(foot);
		prefs = getActivity().getSharedPreferences( getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		// Clears pages kept from an earlier view so the stored string only holds pages loaded
		// here.
		prefs.edit().remove("sponsor").commit();

		itemCounts= new ArrayList<Integer>();

		itemx= new ArrayList<String>();
		price= new ArrayList<String>();
		curr= new ArrayList<String>();
		other1= new ArrayList<String>();
		other2= new ArrayList<String>();
		url= new ArrayList<String>();
		nego= new ArrayList<String>();
		pending= new ArrayList<String>();
		xx= new ArrayList<String>();



		// The adapter keeps these same list objects, so appending to them and calling
		// notifyDataSetChanged updates the list.
		adapter=new Searchlist(getActivity(), itemx, price, curr, other1, other2,url,nego,pending,xx);
		searchlist.setAdapter(adapter);
	}


	public void submitinfo() {

		// Hidden while a request runs; it is only shown again if the page reaches a tenth item.
		load.setVisibility(View.GONE);
		Connecttoserver2 submit = new Connecttoserver2();

		submit.setObserver(new TheObserver2() {
			@Override
			public void Callback(String ob) {


				if(ob!=null){
					try{
						// the server returns comma-separated item objects without an enclosing array
						Gson g = new Gson();
						// For example a response of {a},{b} becomes {"items":[{a},{b}]} before
						// parsing.
						items =g.fromJson("{\"items\":["+ob+"]} ",ItemJson.class);


						itemCounts.add(items.items.size());




						// every loaded page is appended to the stored list used by the detail screen
						if(!prefs.contains("sponsor")){
							// Joining pages with a comma keeps the stored value in the same
							// comma-separated shape as one response.
							prefs.edit().putString("sponsor",ob).commit();
						}else{
							prefs.edit().putString(
									"sponsor",
									prefs.getString("sponsor","")
									+ "," + ob).commit();

						}


						for(int i =0;i<items.items.size();i++){



							itemx.add(items.items.get(i).s_title);
							price.add(items.items.get(i).i_price);
							curr.add(items.items.get(i).fk_c_currency_code);
							other1.add("Posted by "+items.items.get(i).s_contact_name);
							other2.add(items.items.get(i).dt_pub_date);
							url.add("http://marketplace.example/"+items.items.get(i).s_path);
							xx.add("x"+items.items.get(i).pk_i_id);
							// An item without bargain counts as not negotiable, so every list
							// still gets one entry per item.
							if("true".equals(items.items.get(i).bargain)){
								nego.add("negotiable");
							}else{
								nego.add("");
							}
							
							if(items.items.get(i).pending!=null){
								pending.add(items.items.get(i).pending);
							}else{
								pending.add("0");
							}


							// A tenth item means a full page, so more may exist; a shorter page
							// leaves the button hidden.
							if(i==9){
								load.setVisibility(View.VISIBLE);

							}




						}

					}catch(Exception ex){
						// Any failure shows the no-items text; items appended before the failure
						// stay in the lists.
						noItems.setVisibility(View.VISIBLE);

					}

				}else{
					noItems.setVisibility(View.VISIBLE);

				}


				// Runs on every outcome, so partial appends are shown too.
				adapter.notifyDataSetChanged();


			}
		});

		// A missing device id is sent as "failed".
		submit.execute(getResources().getString(R.string.kadeal)+"sponsored_items.php?" +
				"key=YOUR_API_KEY&sub_cat_id="+subcatid+"&start="+start+"&stop="+stop
				+"&device_id="
				+prefs.getString("deviceid", "failed")
				, null);
	}
}
