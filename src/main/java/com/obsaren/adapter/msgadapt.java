/*
 * A list adapter that shows chat messages as bubbles, from three parallel lists indexed by
 * position: the text from rec, a status from recstat and the sender from contact. A message whose
 * sender equals username is aligned right, with a left margin of 100. A right-aligned message with
 * status "send" uses a different right bubble drawable. Any other message is aligned left, with a
 * right margin of 100. Each bind sets a row's layout params, background and texts, so a reused row
 * keeps nothing from its earlier position.
 */
package com.obsaren.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsaren.R;

import java.util.ArrayList;

public class msgadapt extends BaseAdapter {	
	Context context;
	public ArrayList<String> rec;
	public ArrayList<String> recstat;
	public ArrayList<String> contact;
	/**
	 * Compared with each contact entry to decide which side a message goes on.
	 */
	String username;		
	
	
	 public msgadapt(Context context,ArrayList<String> rec, ArrayList<String> recstat, ArrayList<String> contact, String username) {
	        
		 this.context = context;
	     this.rec=rec;
	     this.recstat=recstat;
	     this.contact=contact;
	     this.username = username;
	     
} 

	@Override
	public int getCount() {
		// The row count comes from rec; recstat and contact need at least as many entries.
		return rec.size();
	}

	@Override
	public Object getItem(int position) {
		return rec.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		

		if (convertView == null) {
			
			viewHolder = new ViewHolder();

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.chatlist, null);
			convertView.setTag(viewHolder); 
			
			// Set only when a row is first inflated; this adapter does not read it.
			viewHolder.pos = position;
			
			viewHolder.lin1 = (LinearLayout) convertView.findViewById(R.id.linView1);
			
			viewHolder.name = (TextView) convertView.findViewById(R.id.textView0);
			viewHolder.rect = (TextView) convertView.findViewById(R.id.textView1);
			viewHolder.recstatt = (TextView) convertView.findViewById(R.id.textView2);
			
			
		} 
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		

		// New params on every bind keep a recycled row from carrying over the other side's margin.
		// For example, a row first bound right has leftMargin 100; reusing those params for a left
		// message would add rightMargin 100 as well.
		viewHolder.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// messages from the other party on the left, own messages on the right
		if(!this.contact.get(position).equals(this.username))
		{
			viewHolder.lin1.setBackgroundResource(R.drawable.leftbubble);
			viewHolder.params.gravity = Gravity.LEFT;
			// LayoutParams margins are in pixels, so 100 is pixels, not density-independent units.
			viewHolder.params.rightMargin = 100;
			viewHolder.lin1.setLayoutParams(viewHolder.params);
			
			viewHolder.rect.setText(this.rec.get(position));
			
		}
		else
		{
			// Only the exact status "send" selects the alternate bubble; any other status,
			// including an empty one, uses the plain right bubble.
			if(this.recstat.get(position).equals("send"))
			{
				viewHolder.lin1.setBackgroundResource(R.drawable.rightbubblex);
			}else
			{
				viewHolder.lin1.setBackgroundResource(R.drawable.rightbubble);	
			}
			
			viewHolder.params.gravity = Gravity.RIGHT;
			viewHolder.params.leftMargin = 100;
			viewHolder.lin1.setLayoutParams(viewHolder.params);
			
			viewHolder.rect.setText(this.rec.get(position));
			
		}
		// The status, such as "sending failed", shows under the message.
		viewHolder.recstatt.setText(this.recstat.get(position));
		
		
		return convertView;
	}	

	public static class ViewHolder {
		
		public int pos;
		
		public LinearLayout.LayoutParams params;
		
		public LinearLayout lin1;
		
		public TextView name;		
		public TextView rect;
		public TextView recstatt;		
	
	}
}
