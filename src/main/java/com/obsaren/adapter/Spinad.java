/*
 * A list adapter that shows categories, one row each, from three parallel lists indexed by
 * position: the text from cat, a background resource from cols and an icon code from pic. getView
 * inflates a row once, then reuses it through its tag. The icon is chosen from fixed codes 1 to 8,
 * 96 and 0, and any other code gets the same drawable as code 8.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsaren.R;

import java.util.ArrayList;
import java.util.List;

public class Spinad extends BaseAdapter {	
	Context context;
	public List<String> cat;
	/**
	 * Icon codes, not resource ids; getView maps them to drawables.
	 */
	public List<Integer> pic;
	/**
	 * Drawable resource ids, since getView passes them to setBackgroundResource, not to a colour
	 * setter.
	 */
	public List<Integer> cols;
	
	
	 public Spinad(Context context,List<String> cat, ArrayList<Integer> pic, ArrayList<Integer> cols) {
	        
		 this.context = context;
	     this.cat=cat;
		 this.pic=pic;
		 this.cols=cols;
} 

	@Override
	public int getCount() {
		// Row count comes from cat; pic and cols need at least as many entries.
		return cat.size();
	}

	@Override
	public Object getItem(int position) {
		return cat.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		

		if (convertView == null) {
			
			viewHolder = new ViewHolder();
			
			Typeface type1 = Typeface.createFromAsset(context.getAssets(),
					"fonts/Roboto-Light.ttf");

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.layout_spin, null);
			convertView.setTag(viewHolder); 
			
			// Set only when a row is first inflated; this adapter never reads it.
			viewHolder.pos = position;
			
			viewHolder.catt = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.catt.setTypeface(type1);
			
			viewHolder.pici = (ImageView) convertView.findViewById(R.id.imageView1);
			
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		viewHolder.catt.setText(this.cat.get(position));
		viewHolder.pici.setBackgroundResource(this.cols.get(position));
		
		// pic.get returns an Integer that unboxes for the comparison with an int literal, so any
		// value compares correctly; a null entry would throw NullPointerException. For example,
		// code 96 shows the shops drawable, and code 12 falls through to the final else.
		if(this.pic.get(position)==1)
		{
			viewHolder.pici.setImageResource(R.drawable.delivery);
			
		}else if(this.pic.get(position)==2)
		{
			viewHolder.pici.setImageResource(R.drawable.vehicles);
		}
		else if(this.pic.get(position)==3)
		{
			viewHolder.pici.setImageResource(R.drawable.cla);
		}
		else if(this.pic.get(position)==4)
		{
			viewHolder.pici.setImageResource(R.drawable.house);
		}
		else if(this.pic.get(position)==5)
		{
			viewHolder.pici.setImageResource(R.drawable.service);
		}
		else if(this.pic.get(position)==6)
		{
			viewHolder.pici.setImageResource(R.drawable.com);
		}
		else if(this.pic.get(position)==7)
		{
			viewHolder.pici.setImageResource(R.drawable.personal);
		}
		else if(this.pic.get(position)==8)
		{
			viewHolder.pici.setImageResource(R.drawable.job);
		}
		else if(this.pic.get(position)==96)
		{
			viewHolder.pici.setImageResource(R.drawable.shops);
		}
		else if(this.pic.get(position)==0)
		{
			viewHolder.pici.setImageResource(R.drawable.icon);
		}else
		{
			viewHolder.pici.setImageResource(R.drawable.job);
		}		
		

		
		return convertView;
	}	
	

	static class ViewHolder {
		
		public int pos;
		
		public TextView catt;
		public ImageView pici;
		
	}
}
