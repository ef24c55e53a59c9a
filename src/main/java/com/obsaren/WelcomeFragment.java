/*
 * Shows an invite-a-friend promotion. When its view is created it asks the server for the invite
 * details and fills the texts and stage styling from the first record. It then starts a background
 * task that loads a banner image and writes a share image into the external cache. The share
 * button opens a chooser for an ACTION_SEND intent carrying that cached file and the link the
 * server returned. The host activity must implement NextPage; while the fragment is detached,
 * mCallbacks holds a callback that does nothing.
 */
package com.obsaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsaren.json.Free;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.TheObserver;
import com.obsaren.other.NextPage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;

public class WelcomeFragment extends Fragment{
    /**
     * A static callback with an empty body, so mCallbacks is never null.
     */
    private static NextPage nxtpage = new NextPage() {
        public void Callback(int s) {
        	
        }
    };


	/**
	 * Set only after a successful parse; until then the shared text is null.
	 */
	String link;
	SharedPreferences prefs;
	HashMap<String, String> post;
	Button b;
	ProgressBar bar;
	TextView txt,txt2,txt3,txt4,txt5,txt6,txts1;
	ImageButton image;
	private NextPage mCallbacks = nxtpage;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.layout_fragment_welcome, container, false);
		bar = (ProgressBar) view.findViewById(R.id.progressBar1);
		image = (ImageButton) view.findViewById(R.id.imageButtonx3);
		txts1 = (TextView) view.findViewById(R.id.textViewx1);
		txt = (TextView) view.findViewById(R.id.textView1);
		txt2 = (TextView) view.findViewById(R.id.textView2);
		txt3 = (TextView) view.findViewById(R.id.textView3);
		txt4 = (TextView) view.findViewById(R.id.textView4);
		txt5 = (TextView) view.findViewById(R.id.textView5);
		txt6 = (TextView) view.findViewById(R.id.textView6);
		b = (Button) view.findViewById(R.id.button1);
		// The stream URI points to invite0.jpg whether or not the background task has written it
		// yet.
		b.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {    
				        startActivity(Intent.createChooser(getDefaultIntent(), getResources().getString(R.string.shareto))); 
				    } });   
		server();
		return view;
	}
		   
		/**
		 * The reply is wrapped as {"data":[...]} and only element 0 is read. Any exception, such
		 * as an empty reply, bad JSON or no records, shows "No internet Connection" and hides the
		 * other views.
		 */
		public void server(){
			Connecttoserver connect = new Connecttoserver();
			connect.setObserver(new TheObserver() {
				
				@Override
				public void Callback(String s) {
					bar.setVisibility(View.GONE);
				
					try{
						Gson g = new Gson();
						Free free = g.fromJson("{\"data\":[" + s +"]}" , Free.class);
						new getimages2().execute(free.data.get(0).image,free.data.get(0).share_img);
						txts1.setText(free.data.get(0).title);
						// Stages 1 and 2 get their own text and background; any other value, e.g.
						// 0 or 4, gets stage 3.
						if(free.data.get(0).current_stage == 1){
							txt4.setText(free.data.get(0).stage1);
							txt4.setBackgroundResource(R.drawable.shadowinvite);
							b.setBackgroundResource(R.drawable.shadowinvite);
						}else if(free.data.get(0).current_stage == 2){
							txt4.setText(free.data.get(0).stage2);
							txt4.setBackgroundResource(R.drawable.shadowinvite2);
							b.setBackgroundResource(R.drawable.shadowinvite2);
						}else{
							txt4.setText(free.data.get(0).stage3);
							txt4.setBackgroundResource(R.drawable.shadowinvite3);
							b.setBackgroundResource(R.drawable.shadowinvite3);
						}
						txt4.setPadding(30, 30, 30, 30);
						b.setPadding(20, 20, 20, 20);
						// A limit of 1 gives the singular wording; a limit of 3 gives "INVITE 3
						// FRIENDS TO ".
						if(free.data.get(0).invite_limit == 1){
							txt.setText("INVITE A FRIEND TO ");
							txt3.setText("DOWNLOAD " + free.data.get(0).app_name);
							txt5.setText(" AND WIN ");
							txt6.setText("AIRTIME");
						}else{
							txt.setText("INVITE " + free.data.get(0).invite_limit  + " FRIENDS TO ");
							txt3.setText(" DOWNLOAD " + free.data.get(0).app_name);
							txt5.setText(" AND WIN ");
							txt6.setText("AIRTIME");
						}
						// Only exactly 1 gives the singular, so 0 shows "0 Invites left".
						if(free.data.get(0).invites_left == 1){
							txt2.setText(free.data.get(0).invites_left + " Invite left");
						}else{
							txt2.setText(free.data.get(0).invites_left + " Invites left");
						}
						
						link = free.data.get(0).link;

					}catch(Exception e){
						txt.setText("No internet Connection");
						txt2.setVisibility(View.GONE);
						txt3.setVisibility(View.GONE);
						txt4.setVisibility(View.GONE);
						txt5.setVisibility(View.GONE);
						txt6.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
						txts1.setVisibility(View.GONE);
					}

				}
			});
			connect.execute(getResources().getString(R.string.kadeal)+"invite_link.php?key=" + prefs.getString("secret", "") +"&user_id=" + prefs.getInt("user_id", 0) + "&device_id=" + prefs.getString("deviceid", "failed"));

		}
		private Intent getDefaultIntent(){

			 Intent intent= new Intent();
			 intent.setAction(Intent.ACTION_SEND);
			 intent.putExtra( Intent.EXTRA_STREAM,geturi());
			 intent.setType("image/*");
			 intent.putExtra(Intent.EXTRA_TEXT, link);  
			 return intent;
			 
		}
		/**
		 * Uses the same file name that getimages2 writes, so the two names must stay the same.
		 */
		public Uri geturi(){
			File mypath=new File(getActivity().getExternalCacheDir(),"invite0.jpg"); 
			return Uri.fromFile(mypath);
		}
	
	@Override
	public void onAttach(Activity activity) {
		// Throws IllegalStateException when the host activity does not implement NextPage.
		super.onAttach(activity);
		if (!(activity instanceof NextPage)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (NextPage) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Going back to the no-op callback stops the fragment from keeping a reference to the
		// detached activity.
		mCallbacks = nxtpage;
	}
	// loads the banner image and caches the share image for the invite intent
	private class getimages2 extends AsyncTask< Object,Void,Bitmap>{
		/**
		 * The banner is stored in this field during the background work and read in onPostExecute,
		 * because the task always returns null.
		 */
		Bitmap bmp;
		Bitmap theimage;
		 @Override
		    protected void onPostExecute(Bitmap result) {  
		        super.onPostExecute(result);
		        image.setImageBitmap(theimage);
		        b.setVisibility(View.VISIBLE);
		    }
		 @Override

		 protected Bitmap doInBackground(Object... params) {
				URL urlpic;
				try{
					urlpic = new URL("http://market.example/" + params[0].toString());
					theimage = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
					urlpic = new URL(params[1].toString());
					File mypathx=new File(getActivity().getExternalCacheDir(),"invite0.jpg"); 
					bmp = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
					FileOutputStream fos = new FileOutputStream(mypathx);
	                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                fos.close();
				}catch(Exception e){}					
				return null;

		 }
	}
}
