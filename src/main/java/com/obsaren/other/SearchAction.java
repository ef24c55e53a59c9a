/*
 * Action-bar view that inflates the search layout and makes its image button open the
 * AdvancedSearch screen. The other fields are declared here but not assigned by the code in this
 * class.
 */
package com.obsaren.other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.obsaren.AdvancedSearch;
import com.obsaren.R;
import com.obsaren.adapter.Spinad;
import com.obsaren.json.CatJson;

import java.util.ArrayList;

public class SearchAction extends ActionProvider{
PopupWindow popupWindow;
ArrayList<String> cats;				
ArrayList<Integer> catid;				
ArrayList<String> subs;				
ArrayList<Integer> subid;
ImageButton advanced;
EditText search;

SharedPreferences prefs;

ArrayList<Integer>cols;
ArrayList<Integer>item;
Spinner spin1;
Spinner spin2;
Spinad spinad;
ArrayAdapter<String> adapt2;
CatJson categories;
RadioGroup filter;
Button b;

String sort;

final Context mContext;

/**
 * Eighteen entries made of the same nine tile drawables listed twice in the same order.
 */
int color[]={R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, 
        R.drawable.tilepurple, R.drawable.tilered, R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink,
        R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, 
        R.drawable.tilepurple, R.drawable.tilered, R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink};

	public SearchAction(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater
	      = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the action bar attaches the view and its layout parameters
		// come from there.
		View view = layoutInflater.inflate(R.layout.searchdialog, null);

		advanced = (ImageButton)view.findViewById(R.id.imagebutton1);
		// Each tap starts a new AdvancedSearch activity with no extras; nothing typed in the
		// layout is passed along.
		advanced.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent openMain = new Intent(mContext, AdvancedSearch.class);
				mContext.startActivity(openMain);
				
			}
			
		});
		
		return view;
	}
}
