/*
 * Feeds an expandable list: group rows show a contact name, a user name and an item count from
 * parallel lists, and child rows show one item each, read by Gson from the JSON array in
 * jso.get(0). Child pictures come from a cache file named after the item id. When that file is
 * missing, GetpicData downloads the picture in the background and writes it to the file. It shows
 * the picture only if the row's ViewHolder2 still carries the group position the download started
 * for.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsaren.R;
import com.obsaren.json.Friends;
import com.obsaren.other.RoundedImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class Expandable extends BaseExpandableListAdapter {
	private class GetpicData extends AsyncTask<String, Void, String> {
		private Bitmap bmp;
		private URL urlpic;
		private File mypath2;
		private int mPosition;
		private ViewHolder2 mHolder;

		public GetpicData(String url, ViewHolder2 holder, int position, File mypath) {
			mypath2 = mypath;
			mPosition = position;
			mHolder = holder;
			// If the URL does not parse, urlpic stays null, so openConnection in doInBackground
			// throws into its catch and mypath2 is deleted.
			try {
				urlpic = new URL(url);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The holder may be rebound to another row during the download, so the picture is
			// shown only while holder.pos still equals the group position recorded at start.
			if (mHolder.pos == mPosition && bmp != null) {
				mHolder.itempic.setVisibility(View.VISIBLE);
				mHolder.itempic.setImageBitmap(bmp);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// If the stream does not decode, bmp is null and compress throws; the catch
				// deletes the file begun for it, so nothing is cached.
				bmp = BitmapFactory.decodeStream(urlpic.openConnection().getInputStream());
				FileOutputStream fos = new FileOutputStream(mypath2);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				// Rounding happens after the file is written, so the cache holds the square
				// picture and the cache branch of getChildView rounds it again after reading.
				bmp=RoundedImageView.getRoundedCornerBitmap(bmp);
			} catch (Exception e) {
				mypath2.delete();
			}

			return null;
		}
	}

	Context context;
	/**
	 * Parallel lists indexed by group position; getGroupCount takes its count from user_name, so
	 * contact_name and total_items need at least as many entries.
	 */
	public ArrayList<String> contact_name, user_name, total_items;
	/**
	 * Child count per group; getChildView indexes the parsed items with it, so an entry larger
	 * than that group's item list makes the lookup throw and the row keeps its old content.
	 */
	ArrayList<Integer> size;
	int z = -1;
	/**
	 * Only jso.get(0) is read: the text of a JSON array of friends, parsed again on every child
	 * bind.
	 */
	public ArrayList<String> x,jso;

	public Expandable(Context context, ArrayList<String> user_name, ArrayList<String> contact_name, ArrayList<String> total_items, ArrayList<Integer> size, ArrayList<String> x, ArrayList<String> jso) {
		this.context = context;
		this.contact_name = contact_name;
		this.user_name = user_name;
		this.total_items = total_items;
		this.size = size;
		this.x = x;
		this.jso=jso;
	}

	public static class ViewHolder {
		public TextView itemt, pricet, currt, other1t, other2t, negot, pending;
		public ImageView itempic, itempen;
		public LinearLayout lays;
		public int pos;
	}

	public static class ViewHolder2 {
		public TextView itemt, pricet, currt, other1t, other2t, negot, pending;
		public ImageView itempic, itempen;
		public LinearLayout lays;
		public int pos;
	}

	@Override
	public int getGroupCount() {
		return user_name.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return size.get(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private Bitmap bmp;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no recycled row, so the layout is inflated, each view is looked
		// up once and the holder is stored as the tag; the two typefaces are loaded from assets on
		// each such inflation.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.expandableparent, null);
			Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Light.ttf");
			Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-LightItalic.ttf");
			holder.lays = (LinearLayout) convertView.findViewById(R.id.searchlayout);

			holder.itemt = (TextView) convertView.findViewById(R.id.searchtextpart);
			holder.itemt.setTypeface(tf2);

			holder.pricet = (TextView) convertView.findViewById(R.id.searchtextprice);

			holder.currt = (TextView) convertView.findViewById(R.id.searchtextcurr);
			holder.currt.setTypeface(tf);

			holder.other1t = (TextView) convertView.findViewById(R.id.searchtextother1);
			holder.other1t.setTypeface(tf);

			holder.other2t = (TextView) convertView.findViewById(R.id.searchtextother2);

			holder.negot = (TextView) convertView.findViewById(R.id.searchtextnego);
			holder.negot.setTypeface(tf);

			holder.itempic = (ImageView) convertView.findViewById(R.id.searchimageimage);
			holder.pending = (TextView) convertView.findViewById(R.id.searchtexttag);
			holder.pending.setTypeface(tf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.itempic.setVisibility(View.GONE);
		// Shows the contact name, a slash and the user name, then the count as text; a total_items
		// entry of "4" reads "4 items".
		holder.other2t.setText(contact_name.get(groupPosition) + "/" + user_name.get(groupPosition));
		holder.pricet.setText(total_items.get(groupPosition) + " items");
		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder2 holder;
		if (convertView == null) {
			holder = new ViewHolder2();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.expandableparent2, null);
			Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Light.ttf");
			Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-LightItalic.ttf");
			holder.lays = (LinearLayout) convertView.findViewById(R.id.searchlayout);

			holder.itemt = (TextView) convertView.findViewById(R.id.searchtextpart);
			holder.itemt.setTypeface(tf2);

			holder.pricet = (TextView) convertView.findViewById(R.id.searchtextprice);
			holder.pricet.setTypeface(tf2);
			holder.currt = (TextView) convertView.findViewById(R.id.searchtextcurr);
			holder.currt.setTypeface(tf);

			holder.other1t = (TextView) convertView.findViewById(R.id.searchtextother1);
			holder.other1t.setTypeface(tf);

			holder.other2t = (TextView) convertView.findViewById(R.id.searchtextother2);
			holder.other2t.setTypeface(tf);

			holder.negot = (TextView) convertView.findViewById(R.id.searchtextnego);
			holder.negot.setTypeface(tf);

			holder.itempic = (ImageView) convertView.findViewById(R.id.searchimageimage);
			holder.pending = (TextView) convertView.findViewById(R.id.searchtexttag);
			holder.pending.setTypeface(tf);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder2) convertView.getTag();
		}
		// Set before any loading starts, so a GetpicData launched below, or one still running from
		// an earlier bind, can compare against it.
		holder.pos = groupPosition;
		
		// Any failure while parsing or indexing, such as a childPosition past the item list, is
		// caught here and the row is returned as is.
		try{
		Friends friend;
		Gson g = new Gson();
		// jso.get(0) holds a bare array, so it is wrapped as an object field to match Friends:
		// "[...]" becomes {"friends":[...]}.
		String json = "{\"friends\":"+jso.get(0)+"}";
		friend = g.fromJson(json, Friends.class);

		// The first line pairs price and currency code, e.g. 25 and EUR give "25 EUR".
		holder.itemt.setText(friend.friends.get(groupPosition).items.get(childPosition).i_price + " " + friend.friends.get(groupPosition).items.get(childPosition).fk_c_currency_code);
		holder.other2t.setText(friend.friends.get(groupPosition).items.get(childPosition).s_title);
		// INVISIBLE keeps the picture's space in the layout while the bitmap is read or fetched.
		holder.itempic.setVisibility(View.INVISIBLE);
		// An empty s_path means the item has no picture, so the slot stays invisible.
		if (friend.friends.get(groupPosition).items.get(childPosition).s_path.equals("")) {

		} else {
			// Item pictures are cached by item id; download only when missing
			File mypath = new File(context.getCacheDir(), "x" + friend.friends.get(groupPosition).items.get(childPosition).pk_i_id + ".jpg");
			if (mypath.exists()) {
				try {
					FileInputStream cached = new FileInputStream(mypath);
					bmp = BitmapFactory.decodeStream(cached);
					cached.close();

					// The file holds the unrounded picture, so the corners are rounded on each
					// read.
					bmp=RoundedImageView.getRoundedCornerBitmap(bmp);
					holder.itempic.setVisibility(View.VISIBLE);
					holder.itempic.setImageBitmap(bmp);

				} catch (FileNotFoundException e) {
				}
			} else {
				// On a cache miss, the picture is downloaded from the site path joined to s_path,
				// with groupPosition passed for the holder check.
				new GetpicData("http://marketplace.example/"+friend.friends.get(groupPosition).items.get(childPosition).s_path, holder, groupPosition, mypath).execute();
			}
		}
	}catch(Exception e){
	}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
