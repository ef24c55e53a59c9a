package com.obsaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.obsaren.adapter.Spinad;
import com.obsaren.json.CatJson;

import java.util.ArrayList;

/**
 * Search by text within a category and sub-category; the results open in Search, which sends the
 * searchparams to search_more.php.
 */
public class AdvancedSearch extends ActionBarActivity {
	EditText search;
	Spinner cat, sub;
	Button go;
	ArrayList<String> cats, subs;
	ArrayList<Integer> catid, subid, cols;
	ArrayAdapter<String> adapt2;
	CatJson categories;
	SharedPreferences prefs;
	/**
	 * Each category takes the tile at its own index here: category i gets color[i].
	 */
	int[] color = {R.drawable.tilebluelight, R.drawable.tilegreen, R.drawable.tileorange, R.drawable.tileyellow, R.drawable.tilepurple, R.drawable.tilered,
					R.drawable.tilelime, R.drawable.tileblue, R.drawable.tilepink};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Advanced search");
		setContentView(R.layout.layout_advanced);
		prefs = getSharedPreferences(getResources().getString(R.string.prefs), Context.MODE_PRIVATE);
		search = (EditText) findViewById(R.id.editText1);
		cat = (Spinner) findViewById(R.id.spinner1);
		sub = (Spinner) findViewById(R.id.spinner2);
		go = (Button) findViewById(R.id.button1);

		cats = new ArrayList<String>();
		catid = new ArrayList<Integer>();
		cols = new ArrayList<Integer>();
		subs = new ArrayList<String>();
		subid = new ArrayList<Integer>();
		// The category tree is the JSON kept under "json" in prefs.
		categories = new Gson().fromJson(prefs.getString("json", ""), CatJson.class);
		// cats, catid and cols stay index-aligned with categories.categories, so one spinner
		// position picks the same category in all of them.
		for (int i = 0; i < categories.categories.size(); i++) {
			cats.add(categories.categories.get(i).cat_name);
			catid.add(categories.categories.get(i).fk_i_category_id);
			cols.add(color[i]);
		}
		cat.setAdapter(new Spinad(this, cats, catid, cols));
		adapt2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, subs);
		sub.setAdapter(adapt2);

		cat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// subs is the list adapt2 was built on, so it is emptied and refilled in place.
				// Assigning a new list would leave the adapter showing the old one.
				subs.clear();
				subid.clear();
				for (CatJson.categories.sub_categories s : categories.categories.get(position).sub_categories) {
					subs.add(s.s_name);
					subid.add(s.pk_i_id);
				}
				adapt2.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The "category" extra is this spinner position, not the category id.
				int position = cat.getSelectedItemPosition();
				Intent openMain = new Intent(AdvancedSearch.this, Search.class);
				// Any wat other than 1, 2, 3 and 6 makes SearchTerms use search_more.php.
				openMain.putExtra("wat", 4);
				openMain.putExtra("shopname", search.getText().toString());
				openMain.putExtra("category", position);
				// Example: category id 12 and sub-category id 34 give "&cat_id=12&sub_cat_id=34".
				// subid is indexed by the sub spinner's position.
				openMain.putExtra("searchparams", "&cat_id=" + catid.get(position)
						+ "&sub_cat_id=" + subid.get(sub.getSelectedItemPosition()));
				// CLEAR_TOP clears the screens above a Search already in the stack instead of
				// piling a new one on top, and finish drops this screen.
				openMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(openMain);
				finish();
			}
		});
	}
}
