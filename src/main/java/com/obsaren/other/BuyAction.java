/*
 * Action-bar view that shows an item summary and, once the summary has loaded, opens the Buy
 * screen for that item's seller when tapped. onCreateActionView opens preferences, inflates the
 * layout, binds the image and three text views, and calls loaditem. loaditem starts a
 * Connecttoserver2 request for msg_item.php. Its callback caches the reply under "chats", parses
 * it, fills the views, starts one getimages2 download per item and sets canclick. Taps before that
 * point do nothing.
 */
package com.obsaren.other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsaren.Buy;
import com.obsaren.R;
import com.obsaren.json.ItemJson;
import com.obsaren.net.Connecttoserver2;
import com.obsaren.net.Downloadimage;
import com.obsaren.net.TheObserver2;

public class BuyAction extends ActionProvider{
	final Context mContext;
	/**
	 * Set to true only after a non-empty reply parses. If it parses to zero items, clicks are
	 * still enabled and shopid stays 0.
	 */
	boolean canclick = false;
	
	TextView name;
	TextView price;
	TextView posted;
	ImageView image;
	
	SharedPreferences prefs;
	
	int shopid;
	
	public BuyAction(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public View onCreateActionView() {
		// prefs must be assigned before loaditem, since both the request URL and the callback use
		// it.
		prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		LayoutInflater layoutInflater
	      = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.chat_action, null);
		

		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(canclick){
					
					Intent openMain = new Intent(mContext, Buy.class);
					// "chats" matches the preference key under which loaditem's callback stores
					// the raw reply.
					openMain.putExtra("jsonkey", "chats");
					openMain.putExtra("itemposition", 0);
					openMain.putExtra("shopid", shopid);
					
					openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(openMain);
				}
			}
			
		});
		
		
		image = (ImageView)view.findViewById(R.id.imageView1);
		name = (TextView)view.findViewById(R.id.textView1);
		price = (TextView)view.findViewById(R.id.textView3);
		posted = (TextView)view.findViewById(R.id.textView2);
		loaditem();
	  return view;
	}
	
	
	private void loaditem(){
		Connecttoserver2 start = new Connecttoserver2();
		start.setObserver(new TheObserver2() {
			
			@Override
			public void Callback(String x) {
				// An empty reply leaves the views, cached preference and canclick untouched.
				boolean empty = x.equals("");
				try{
					if(!empty){
					Gson g = new Gson();
					prefs.edit().putString("chats", x).commit();
					
					// The reply is wrapped as {"items":[…]} so a single object or a
					// comma-separated run of objects parses into the list. With several items,
					// each pass overwrites the same views and shopid, so the last item is what is
					// shown and opened.
					ItemJson items1 = g.fromJson("{\"items\":["+x+"]}", ItemJson.class);
					for(int i = 0; i<items1.items.size(); i++){
						new getimages2().execute(items1.items.get(i).s_path);
					
						name.setText(items1.items.get(i).s_title);
						price.setText(items1.items.get(i).i_price+"ugx");
						posted.setText(items1.items.get(i).s_contact_name);	
						shopid = items1.items.get(i).seller_id;
						}
					canclick=true;
					}
				}catch(Exception e){}
			}
			
		});
		 // The URL uses the stored secret and the "id" preference, which defaults to "1"; the
		 // second execute argument is null.
		 start.execute(mContext.getResources().getString(R.string.kadeal)+"msg_item.php?key="+prefs.getString("secret", "")+"&pk_i_id="+prefs.getString("id", "1")
				 , null);
	}
	 
	 /**
	  * Downloads one image off the main thread and places it in the shared ImageView. With several
	  * items, whichever download finishes last is displayed.
	  */
	 private class getimages2 extends AsyncTask<Object, Void, Bitmap>{
			Bitmap theimage;
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// Shows the field theimage rather than result, because doInBackground always
				// returns null. A failed download leaves theimage null.
				image.setImageBitmap(theimage);
			}

			@Override
			protected Bitmap doInBackground(Object... arg0) {
				Downloadimage down = new Downloadimage();
				
				try {
					theimage = down.send("http://shop.example/"+arg0[0].toString(), mContext);
				} catch (Exception e) {}
				return null;
			}
		}

}
