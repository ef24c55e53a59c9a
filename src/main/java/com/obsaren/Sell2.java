/*
 * Activity screen for posting a new item for sale: it collects title, description, price, a
 * bargain checkbox, category, subcategory, district and town, plus up to four pictures, and hands
 * them all to HttpWebPost. Pictures arrive from the camera, the gallery, share intents or extras
 * passed back into the screen; each source puts a file path into Shared.media and calls
 * loadpictures, whose getimages2 task decodes it, appends it to bmparr and apic, and redraws the
 * thumbnail strip. Categories and subcategories are parsed from JSON cached in preferences under
 * "json", while towns are fetched from the server per district through Connecttoserver. onCreate
 * must call loadview before getcats and before attaching listeners, because loadview creates the
 * views, lists and adapters they use.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.adapter.Spinad;
import com.obsaren.json.CatJson;
import com.obsaren.json.Districts;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.HttpWebPost;
import com.obsaren.net.Shared;
import com.obsaren.net.TheObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class Sell2 extends ActionBarActivity{
	
	ImageView im;
	Button image, submit;
	Spinner cat, sub, loc, loc2;
	/**
	 * cats, catid and cols are parallel lists indexed by category position, and subs and subid are
	 * parallel lists for the current category; dists is a sorted copy of distcomp for display,
	 * while distcomp keeps the resource order whose index is what gets sent to the server.
	 */
	ArrayList<String> cats, subs, pic, dists, distcomp;
	ArrayList<Integer> cols, catid, subid;
	Bitmap bmp;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	LayoutInflater inflater;
	private Uri fileUri;
	public static final int MEDIA_TYPE_IMAGE = 1;
	EditText title, desc, price;
	TextView txt;
	private static final int SELECT_PICTURE = 1;
	/**
	 * bmparr and apic stay in the same order: each picture adds one bitmap and its source URI
	 * together, and deleting a thumbnail removes the same index from both.
	 */
	ArrayList<Bitmap> bmparr;
	LinearLayout lin;
	CheckBox barg;
	SharedPreferences prefs;
	ProgressDialog prog;
	ArrayAdapter<String> adapt, adapt2;
	Spinad adapter;
	Typeface typeface, typeface2;
	ArrayList<Uri> apic;
	boolean doubleBackToExitPressedOnce = false;
	Tracker t;
	/**
	 * Placeholder that is loc2's only item while towns are loading; submit treats this value as no
	 * location chosen.
	 */
	String[] loading = {"-Loading-"};
	int z =0, subextra = 1000, i = 0;
	/**
	 * Tile backgrounds handed out by category position, so getcats gives category i the drawable
	 * color[i].
	 */
	int[] color = {R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, R.drawable.tilepurple, R.drawable.tilered, 
					R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink};

    /**
     * Up navigation goes through onBackPressed, so the double-press rule also applies to the
     * action bar arrow.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return super.onSupportNavigateUp();
    }
		    
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			t = ((Tracks) getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
			bmparr = new ArrayList<Bitmap>();
			// Bitmaps saved by onSaveInstanceState are restored before loadview, so the first
			// strip rebuild already shows them.
			if(savedInstanceState != null){
				bmparr = savedInstanceState.getParcelableArrayList("image");
			}
				loadview();
			getcats();		
			
			
	// Choosing a category refills the subcategory spinner with the subcategories at that
	// category's position in the cached JSON.
	cat.setOnItemSelectedListener(new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			getsubs(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	});


			
			
			// Enter key events are consumed here, so pressing Enter in the title is handled
			// without further default processing; other editor actions are passed on.
			title.setOnEditorActionListener(new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				return true;
			}
			return false;
		}
	});
			
			submit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The analytics event is sent on every press, before any validation.
					t.send(new HitBuilders.EventBuilder()
				    .setCategory(getString(R.string.Categoryid))
				    .setAction("submit")
				    .build());

					// Empty title or description, or a town list still showing the placeholder,
					// blocks submission; the location message wins when both apply.
					if(title.getText().toString().equals("") || desc.getText().toString().equals("") || loc2.getSelectedItem().toString().equals(loading[0])){

						if(loc2.getSelectedItem().toString().equals(loading[0])){
							AlertDialog.Builder alert = new AlertDialog.Builder(Sell2.this);
				
							alert.setMessage("Please fill in your location");
							alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
							                            }});
							alert.create();
							alert.show();
						}else{
						AlertDialog.Builder alert = new AlertDialog.Builder(Sell2.this);
						
						alert.setMessage(getResources().getString(R.string.titdesc));
						alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						                            }});
						alert.create();
						alert.show();
						}
					}else{
						
						// The district is sent as its index in the resource-ordered distcomp plus
						// one, e.g. the first resource entry is sent as 1; a value not found gives
						// -1 + 1 = 0.
						int posist = distcomp.indexOf(loc.getSelectedItem())+1;
						String posist2 = loc2.getSelectedItem().toString();
						// An empty price is written back into the field as "0" before it is read
						// for upload.
						if(price.getText().toString().equals("")){
							price.setText("0");
						}
						// lin always holds the add-image button at index 0, so a count of 1 means
						// no pictures; the "Jobs" category may be posted without any.
						if(lin.getChildCount() == 1 && !cat.getSelectedItem().equals("Jobs")){
							AlertDialog.Builder alert = new AlertDialog.Builder(Sell2.this);
							alert.setMessage("Images are required")
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						          
						           }});
						alert.create();
						alert.show();
						}else
						submit(posist, posist2);
					}
					
				}
			});
			
			// The chooser dialog offers two sources: the camera path creates the target file
			// first, and getOutputMediaFile stores its path in Shared.media before capture; the
			// gallery path leaves Shared.media to be set in onActivityResult.
			image.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(Sell2.this);
					 dialog.setContentView(R.layout.mydialog);
					 dialog.setTitle(getResources().getString(R.string.source));
					final Button camera = (Button) dialog.findViewById(R.id.imageView1);
					camera.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 	 		    	fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		 	 				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); 
		 	 				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		 	 				dialog.dismiss();
						}
					});
					 final Button image = (Button) dialog.findViewById(R.id.imageView2);
						image.setOnClickListener(new OnClickListener() {
		 						@Override
								public void onClick(View v) {
		 							Intent intent = new Intent();
		 							intent.setType("image/*");
		 							intent.setAction(Intent.ACTION_GET_CONTENT);
		 							
		 	 		    	startActivityForResult(intent, SELECT_PICTURE);
		 	 				dialog.dismiss();
						}
		 				});
					dialog.show();
				}
			});
			
			
			
			// Four entry cases: a single shared image, several shared images, a re-opened form
			// carrying an "images" extra with its earlier field values, or none of these, which
			// just rebuilds the strip from any restored bitmaps. Any exception is swallowed and
			// the form stays as it is.
			try{
			if(Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getType() != null){
                
                if (getIntent().getExtras().get(Intent.EXTRA_STREAM) != null && getIntent().getType().startsWith("image/")) {
                    // Content URIs from share intents are resolved to file paths with getPath,
                    // because the decoder reads files by path.
                    Uri imageUri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
                    Shared.media = getPath(imageUri);
                    loadpictures();
                }
                
            }else if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) 
                    && getIntent().getType() != null){
                ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(imageUris != null){
                	if(imageUris.size() > 4)Toast.makeText(Sell2.this, "can only load 4 images", Toast.LENGTH_LONG).show(); 
                	        // Only the first four URIs are read; a larger list gets a toast.
                	        for(int i=0; i < 4; i++){
                	            // Each image is loaded by its own async task, which is handed the
                	            // current Shared.media.
                	            Shared.media = getPath(imageUris.get(i));
                	            loadpictures();
                	        }
                }
            }else if(getIntent().getParcelableArrayListExtra("images") != null){
            
            	title.setText(getIntent().getStringExtra("title"));
            	desc.setText(getIntent().getStringExtra("desc"));
            	barg.setChecked(getIntent().getBooleanExtra("check", false));
            	price.setText(getIntent().getStringExtra("price"));
            	// The category and subcategory positions come back as spinner positions, not
            	// server ids.
            	cat.setSelection(getIntent().getIntExtra("cat", 0));
            	sub.setSelection(getIntent().getIntExtra("sub", 0));
            	
            	ArrayList<Uri> imageUris = getIntent().getParcelableArrayListExtra("images");
                if(imageUris != null){
                	if(imageUris.size() > 4)Toast.makeText(Sell2.this, "can only load 4 images", Toast.LENGTH_LONG).show(); 
                	        for(int i=0; i < 4; i++){
                	            // Unlike the share cases, these URIs are used as given, without
                	            // resolving them through getPath.
                	            Shared.media = imageUris.get(i);
                	            loadpictures();
                	        }
                }
            	
            }else loadpictures();
			}catch (Exception e) {}
		}
		
		/**
		 * Reverse of base64(): decodes the text to bytes and then to a bitmap; BitmapFactory
		 * returns null when the bytes are not an image.
		 */
		public static Bitmap decodeBase64(String input){

		    byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		    return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

		}

		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			// Bitmap is Parcelable, so the whole picture list survives recreation in the bundle.
			outState.putParcelableArrayList("image", bmparr);
		}
		
		/**
		 * Shows the add button again and starts a task with whatever Shared.media holds now;
		 * onPostExecute hides the button again once four thumbnails are shown.
		 */
		public void loadpictures(){
			image.setVisibility(View.VISIBLE);
			new getimages2().execute(Shared.media);
		}
		/**
		 * Sets up the action bar, layout, fonts, preferences, view references, the empty backing
		 * lists and the spinner adapters that getcats and getsubs later fill.
		 */
		private void loadview(){
			final ActionBar action = getSupportActionBar();
			  	action.setDisplayHomeAsUpEnabled(true);
				action.setTitle("Post new item");
			
				setContentView(R.layout.layout_sell);
			
				//Set up fonts
				typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"); 
				typeface2 = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf"); 
				
				
				  //preferences
				    prefs =getSharedPreferences(getResources().getString(R.string.prefs),Context.MODE_PRIVATE);
				
				inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			 image = 	   (Button) findViewById(R.id.imageView1);
			   cat = 	   (Spinner) findViewById(R.id.spinner1);
			   sub = 	   (Spinner) findViewById(R.id.spinner2);
			   loc = 	   (Spinner) findViewById(R.id.spinner3);
			   loc2 = 	   (Spinner) findViewById(R.id.spinner4);
				lin = 	 (LinearLayout) findViewById(R.id.linsell);
				title = (EditText) findViewById(R.id.editText3);
				desc = (EditText) findViewById(R.id.editText1);
				price = (EditText) findViewById(R.id.editText4);
				txt = (TextView) findViewById(R.id.textView3);
				barg = (CheckBox) findViewById(R.id.checkBox1);
				submit = (Button) findViewById(R.id.button1);
				
					cats = new ArrayList<String>();
					catid = new ArrayList<Integer>();
					cols = new ArrayList<Integer>();
					subs = new ArrayList<String>();
					subid = new ArrayList<Integer>();
					apic = new ArrayList<Uri>();
					dists = new ArrayList<String>();
					distcomp = new ArrayList<String>();
					// The district names come from a string resource; distcomp keeps that order
					// for ids, and dists is sorted for the spinner.
					distcomp.addAll(Arrays.asList(getResources().getStringArray(R.array.districts)));
					dists.addAll(distcomp);
					Collections.sort(dists);
					 adapter = new Spinad(this, cats, catid, cols);
					   adapt2 = new ArrayAdapter<String>(Sell2.this, android.R.layout.simple_spinner_dropdown_item, subs);
					   cat.setAdapter(adapter);
					   sub.setAdapter(adapt2);
					   loc.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 ,
				                dists){
			                @Override
			                public View getView(int position, View convertView, ViewGroup parent) {
			                    // The typeface is applied only when a fresh row view is created;
			                    // recycled views already carry it.
			                    View v = super.getView(position, convertView, parent);
			                    if (convertView == null) {  
			                        ((TextView) v).setTypeface(typeface);
			                    }
			                    return v;
			                }
			            });
					// The saved "loc" preference, uppercased and defaulting to "KAMPALA", picks
					// the starting district; a name not in the list gives index -1.
					loc.setSelection(dists.indexOf(prefs.getString("loc", "KAMPALA").toUpperCase()));
					   
					   loc.setOnItemSelectedListener(new OnItemSelectedListener() {
							
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								// Every district change resets loc2 to the placeholder, then
								// requests that district's towns by its distcomp index without the
								// plus one that submit adds.
								loc2.setAdapter(new ArrayAdapter<String>(Sell2.this,android.R.layout.simple_list_item_1 ,
										loading));
								districts(distcomp.indexOf(loc.getSelectedItem()));
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						});
		}
		
		
		/** Create a file Uri for saving an image */
		private static Uri getOutputMediaFileUri(int type){
	          return Uri.fromFile(getOutputMediaFile(type));
	    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "Ka-deal");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
            Shared.media = Uri.parse(mediaFile.toString());
        } else {
            return null;
        }

        return mediaFile;
    }

		/**
		 * Only RESULT_OK loads anything: a gallery result is resolved to a file path first, while
		 * a camera result relies on the path that getOutputMediaFile already stored in
		 * Shared.media.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			if(resultCode == RESULT_OK){
				if(requestCode == SELECT_PICTURE){
					Shared.media = getPath(data.getData());
				
				}
				
			
			loadpictures();
			}
		}
		
		
		
		/**
		 * Queries the MediaStore DATA column for the given content URI on the calling thread and
		 * returns it parsed as a URI, so media.getPath() later yields the filesystem path that
		 * decodeFile needs.
		 */
		private Uri getPath(Uri uri) {
	        String[] projection = { MediaStore.Images.Media.DATA };
	        CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
			Cursor cursor = loader.loadInBackground();
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        Uri filePath = Uri.parse(cursor.getString(column_index));
	        cursor.close();

	        return filePath;
	    }

		/**
		 * Decodes one pending picture off the UI thread and then rebuilds the whole thumbnail
		 * strip on the UI thread.
		 */
		private class getimages2 extends AsyncTask<Object, Void, Bitmap>{
			Bitmap decoded = null;
		
						
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
							
				// The strip is rebuilt from scratch each time: the add button goes back at index 0
				// and thumbnail x at index x + 1.
				lin.removeAllViews();
				lin.addView(image, 0);
				
				for(int x=0; x<bmparr.size(); x++){
				View list = inflater.inflate(R.layout.imagesell, null);
				im = (ImageView) list.findViewById(R.id.imageView1);
					
					
					
					// The tag carries the thumbnail's index into bmparr and apic, so the delete
					// dialog can remove the matching entries from both.
					list.setTag(x);
					
					list.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(final View v) {
							AlertDialog.Builder alert = new AlertDialog.Builder(Sell2.this);
							alert.setTitle(getResources().getString(R.string.delete));
							alert.setMessage(getResources().getString(R.string.suredel));
							alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								                            	
									bmparr.remove((int)v.getTag());
									// apic keeps the same order, so its entry goes by position too.
									apic.remove((int)v.getTag());
									lin.removeViewAt((int) v.getTag()+1);
									// After a delete, Shared.media is normally null, so this call
									// only redraws the strip with renumbered tags.
									loadpictures();
								                      	
								                        }});
							alert.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
								                            }});
							alert.show();
						}
					});
				
				im.setImageBitmap(bmparr.get(x));
				
				lin.addView(list, x+1);
				// The fourth thumbnail (x == 3) hides the add button, which limits the strip to
				// four pictures.
				if(x == 3){
					image.setVisibility(View.GONE);
				}
				}
			}

			@Override
			protected Bitmap doInBackground(Object... params) {
				// params[0] is the pending image path that Shared.media held when the task was
				// started by the camera, gallery or share handlers; it is cleared once the
				// picture is stored, so a null here adds nothing and only the strip is redrawn.
				Uri media = (Uri) params[0];
				if(media != null){
				
		    				        // The first pass reads only the dimensions (inJustDecodeBounds
		    				        // returns no pixels); the second decodes with a power-of-two
		    				        // sample size aimed at about 300 by 300.
		    				        BitmapFactory.Options options = new BitmapFactory.Options();
		    				        options.inJustDecodeBounds = true;
		    				       bmp  = BitmapFactory.decodeFile(media.getPath(), options);
		    				        // Calculate inSampleSize
		    				        options.inSampleSize = calculateInSampleSize(options, 300, 300);
		    				 
		    				        // Decode bitmap with inSampleSize set
		    				        options.inJustDecodeBounds = false;
		    				         bmp = BitmapFactory.decodeFile(media.getPath(), options);
		    				 
		    						try{
		    				    	
		    										    			
		    							decoded = bmp;
		    				         
		    				         // If decodeFile returned null, the picture is skipped, leaving
		    				         // Shared.media set.
		    				         if(decoded != null){
		    				        	 ByteArrayOutputStream out = new ByteArrayOutputStream();
		    				        	 // The sampled bitmap is recompressed as JPEG at quality
		    				        	 // 90 and decoded again, so the stored bitmap matches that
		    				        	 // JPEG encoding.
		    				        	 bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    				        	 decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(out.toByteArray()));
		    				        	 // bmparr and apic are appended here on the background
		    				        	 // thread, while onPostExecute and the delete dialog use
		    				        	 // them on the UI thread.
		    				        	 bmparr.add(decoded);
		    				        	 apic.add(media);
		    				        	 Shared.media = null;
		    				         }
		    						}catch(Exception e){}
		    						
		    			
	    			}
				
				return null;
			}
		}
		
		/**
		 * Rebuilds the category lists from the cached "json" preference; cols is appended to
		 * without being cleared, so each call adds more colours after the earlier ones.
		 */
		private void getcats(){
			cats.clear();
			catid.clear();
			Gson g = new Gson();
			CatJson categories = g.fromJson(prefs.getString("json", ""), CatJson.class);
			for(int i = 0; i <categories.categories.size(); i++){
				cats.add(categories.categories.get(i).cat_name);
				catid.add(categories.categories.get(i).fk_i_category_id);
				cols.add(color[i]);

			}
			adapter.notifyDataSetChanged();

		}
		
		/**
		 * Refills the subcategory lists from the category at position x in the same cached JSON.
		 */
		private void getsubs(int x){
			subs.clear();
			subid.clear();
			Gson g = new Gson();
			CatJson categories = g.fromJson(prefs.getString("json", "k"), CatJson.class);
			for(int i = 0; i <categories.categories.get(x).sub_categories.size(); i++){
				subs.add(categories.categories.get(x).sub_categories.get(i).s_name);
				subid.add(categories.categories.get(x).sub_categories.get(i).pk_i_id);
				
			}
			
			adapt2.notifyDataSetChanged();
				
		}
		
		
		/**
		 * Encodes each bitmap as JPEG at quality 85 and then as Base64 with DEFAULT flags, which
		 * inserts line breaks, giving one string per picture in bmparr's order.
		 */
		private ArrayList<String> base64(ArrayList<Bitmap> bmp){
			ArrayList<String> arr = new ArrayList<String>();
			for(int i=0; i<bmp.size(); i++){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();   
			bmp.get(i).compress(Bitmap.CompressFormat.JPEG, 85, baos);
			arr.add(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
			}
			return arr;
		}
		
		/**
		 * The login prompt appears only when neither "secret" nor "username" is stored; its OK
		 * button starts the Login activity by its action string from a new thread.
		 */
		private void submit(int location, String sublocal){
			if(!prefs.contains("secret") && !prefs.contains("username")){
				AlertDialog.Builder alert = new AlertDialog.Builder(Sell2.this);
				
				alert.setMessage(getResources().getString(R.string.reglog));
				alert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				                            
					Thread Leavelogin = new Thread() 
	        		{
	        			public void run() {
	        				
	        				Intent openMain = new Intent("com.obsaren.Login");
	        				startActivity(openMain);
	        				
	        				
	        			}
	        		};
	        		Leavelogin.start();
				}});
				alert.create();
				alert.show();
			}else{
		//upload info to the server.
		HttpWebPost down = new HttpWebPost();
		try{
				// The query string carries the stored key, user id, district number, encoded town
				// and device id; the selected spinner positions are mapped to server ids through
				// catid and subid, and are also passed as raw positions.
				down.execute(this, getResources().getString(R.string.kadeal)+ "new_item.php?key="+ prefs.getString("secret", "")+"&user_id="+ prefs.getInt("user_id", 0) + "&location="+location+ "&sub_location="+ Uri.encode(sublocal)+ "&device_id="+prefs.getString("deviceid", "failed"), 
						catid.get(cat.getSelectedItemPosition()), subid.get(sub.getSelectedItemPosition()), title.getText().toString(), desc.getText().toString(), price.getText().toString(), barg.isChecked(), base64(bmparr), apic, cat.getSelectedItemPosition(), sub.getSelectedItemPosition());
		
				Toast.makeText(Sell2.this, "Submitting items", Toast.LENGTH_LONG).show();
				// The screen closes right after the upload task is started, and the toast reports
				// only that submission has begun.
				this.finish();
		}catch (Exception e) {Toast.makeText(Sell2.this, R.string.failed, Toast.LENGTH_LONG).show();}
			}
		}
		
		/**
		 * Returns the largest power of two that keeps both halved sides above the requested size.
		 * Example: 4000 by 3000 with 300 by 300 gives halves 2000 and 1500; the factor doubles to
		 * 2, 4 and 8, and stops because 2000 / 8 = 250 is not above 300, so the result is 8 and
		 * the image decodes at 500 by 375.
		 */
		public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;

	        if (height > reqHeight || width > reqWidth) {
	            final int halfHeight = height / 2;
	            final int halfWidth = width / 2;
	            // Largest power of two that keeps both halved sides above the requested size
	            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	                inSampleSize *= 2;
	            }
	        }
	        return inSampleSize;
	    }
		
		  /**
		   * The first press only sets the flag and shows a toast; a second press within 2000 ms
		   * runs the normal back action, after which the handler clears the flag.
		   */
		  @Override
		    public void onBackPressed() {
		        if (doubleBackToExitPressedOnce) {
		            super.onBackPressed();
		            return;
		        }

		        this.doubleBackToExitPressedOnce = true;
		        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

		        new Handler().postDelayed(new Runnable() {

		            @Override
		            public void run() {
		                doubleBackToExitPressedOnce = false;                       
		            }
		        }, 2000);
		    }
		  
		  /**
		   * Fetches the town list for district index i. The reply is a bare JSON array, so it is
		   * wrapped as {"District": ...} to fit the Districts class. An empty list leaves the
		   * placeholder in place, so submit keeps refusing; otherwise the saved "subloc" town is
		   * selected if the list contains it. Parse errors are swallowed.
		   */
		  private void districts(int i){
				Connecttoserver connect = new Connecttoserver();
				connect.setObserver(new TheObserver() {				
					@Override
					public void Callback(String s) {
						try{
						Gson g = new Gson();
						Districts district = g.fromJson("{\"District\":"+s+"}", Districts.class);
						if(district.District.length != 0){
						loc2.setAdapter(new ArrayAdapter<String>(Sell2.this,android.R.layout.simple_list_item_1 ,
								district.District){
			                @Override
			                public View getView(int position, View convertView, ViewGroup parent) {
			                    View v = super.getView(position, convertView, parent);
			                    if (convertView == null) {  
			                        ((TextView) v).setTypeface(typeface);
			                    }
			                    return v;
			                }
			            });
						}
						loc2.setSelection(((ArrayAdapter<String>)loc2.getAdapter()).getPosition(prefs.getString("subloc", "")));
						}catch(Exception e){}
					}
				});
				connect.execute(getResources().getString(R.string.kadeal)+  "town_list.php?key=YOUR_API_KEY&district_id="+i+ "&device_id=" + prefs.getString("deviceid", "failed"));
		  }

		/**
		 * Analytics sessions are started in onStart and ended in onStop, so each visible period of
		 * the screen is its own session.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}

		@Override
		protected void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}

			
}
