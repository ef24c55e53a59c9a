/*
 * Shows the signed-in user's account details from shared preferences and lets the user change
 * settings through dialogs opened from a list. onCreateView only binds views and loads fonts and
 * preferences. onResume fills the text views and installs a list click handler whose behaviour
 * depends on whether a "secret" entry is stored. Each settings dialog ends in submitinfo, which
 * sends the change to the server as query parameters; on an "OK" reply it writes the accepted
 * value back to preferences and calls onResume to redraw. The location dialog chains two spinners:
 * picking a district calls districts(), which fills the second spinner, held in the input3 field,
 * asynchronously.
 */
package com.obsaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obsaren.json.Districts;
import com.obsaren.net.Connecttoserver;
import com.obsaren.net.Connecttoserver2;
import com.obsaren.net.TheObserver;
import com.obsaren.net.TheObserver2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Myacc extends Fragment {

	ListView elv;
	TextView name, adleft, location, mon;
	View view;
	SharedPreferences prefs;
	/**
	 * One-item placeholder shown in the town spinner while a request is pending; the location
	 * dialog's OK handler compares against this same text to refuse submission before towns
	 * arrive.
	 */
	String[] loading = { "-Loading-" };
	/**
	 * Display copy of the district names, sorted alphabetically.
	 */
	ArrayList<String> dists;
	/**
	 * District names in resource order; a name's index here, not its sorted position, is the id
	 * sent to the server.
	 */
	ArrayList<String> distcomp;
	int wat = 0;
    Tracker t;
    Typeface typeface,typeface2;
    /**
     * Town spinner shared between the location dialog and the districts() callback; it is replaced
     * each time the location dialog opens.
     */
    Spinner input3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The cast requires the application object to be a Tracks instance.
        t = ((Tracks) getActivity().getApplication()).getTracker(Tracks.TrackerName.APP_TRACKER);
		view = inflater.inflate(R.layout.layout_myacc, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Light.ttf");
        typeface2 = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-LightItalic.ttf");
		prefs = getActivity().getSharedPreferences(getResources().getString(R.string.prefs),
				Context.MODE_PRIVATE);
		elv = (ListView) view.findViewById(R.id.expandableListView1);
		name = (TextView) view.findViewById(R.id.textView1);
		adleft = (TextView) view.findViewById(R.id.textView2);
		mon = (TextView) view.findViewById(R.id.textView4);
		location = (TextView) view.findViewById(R.id.textView3);

		return view;
	}

	/**
	 * Sends one profile change; callers fill only the argument being changed and pass empty
	 * strings for the rest (location and subLocation travel together). The reply goes to the
	 * observer: a null reply shows nothing, "OK" stores the value and shows success, and any other
	 * text shows a failure dialog.
	 */
	public void submitinfo(final String para, final String buy,
			final String location, final String subLocation) {
		Connecttoserver2 submit = new Connecttoserver2();
		submit.setObserver(new TheObserver2() {

			@Override
			public void Callback(String s) {
				if (s != null) {
					if (s.equals("OK")) {
						// The branch is picked by the first non-empty argument in the order
						// location, para, buy. For example submitinfo("256123456789", "", "", "")
						// skips the location branch and stores the number under "mobilemon".
						if (!location.equals("")) {
							prefs.edit().putString("loc", location).commit();
							prefs.edit().putString("subloc", subLocation)
									.commit();
						} else if (!para.equals("")) {
							prefs.edit().putString("mobilemon", para)
									.commit();
						} else if (!buy.equals("")) {
							// A purchase stores nothing locally; it shows this notice in addition
							// to the generic success dialog below, so two dialogs stack.
							AlertDialog.Builder alert = new AlertDialog.Builder(
									getActivity());
							alert.setTitle("Success");
							alert.setMessage(
									"Please Wait For Mobile Money Notification")
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {

												}
											});
							alert.create().show();
						}
						AlertDialog.Builder builder4 = new AlertDialog.Builder(
								getActivity());
						builder4.setTitle(
								getResources().getString(R.string.success))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						builder4.create().show();
						// Re-reads preferences into the text views so the newly stored value
						// shows; this also reinstalls the list click handler.
						onResume();
					} else {
						AlertDialog.Builder builder4 = new AlertDialog.Builder(
								getActivity());
						builder4.setTitle(
								getResources().getString(R.string.failed))
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						builder4.create().show();
					}
				}

			}

		});
		// Identity comes from preferences: secret, user_id (0 if absent), code, and device id (the
		// text "failed" if absent). The second argument passed to execute is null.
		submit.execute((getResources().getString(R.string.kadeal))
					+ "update_profile.php?key="
					+ prefs.getString("secret", "")
					+ "&user_id="
					+ prefs.getInt("user_id", 0) + "&code="
					+ prefs.getString("code", "") + "&mmoney=" + para
					+ "&buy=" + buy + "&location=" + location + "&sub_location="
					+ subLocation + "&device_id="+prefs.getString("deviceid","failed"), null);

	}

	/**
	 * Fetches the town list for a district index. The reply is expected to be a bare JSON array,
	 * so it is wrapped as {"District": ...} to let Gson map it onto Districts. An empty array
	 * leaves the placeholder adapter in place. Any exception, including unparsable text or a null
	 * reply, is swallowed and leaves whatever adapter was last set.
	 */
	private void districts(int districtId) {

		Connecttoserver connect = new Connecttoserver();
		connect.setObserver(new TheObserver() {

			@Override
			public void Callback(String s) {

				try {
					Gson g = new Gson();
					Districts district = g.fromJson("{\"District\":" + s + "}",
							Districts.class);
					
					if (district.District.length != 0) {

						input3.setAdapter(new ArrayAdapter<String>(
								getActivity(),
								android.R.layout.simple_list_item_1,
								district.District) {
							public View getView(int position,
									View convertView, ViewGroup parent) {
								View v = super.getView(position, convertView,
										parent);

								// The font is set only on freshly inflated rows; recycled rows
								// already carry it.
								if (convertView == null) {
									((TextView) v).setTypeface(typeface);
								}
								return v;
							}
						});
					}
					
					// Preselects the saved sub-location if the new list contains it; failures here
					// fall into the catch below.
					input3.setSelection(((ArrayAdapter) input3
							.getAdapter()).getPosition(prefs.getString(
							"subloc", "")));
				} catch (Exception n) {
				}

			}
		});
		connect.execute(getResources().getString(R.string.kadeal)
					+ "town_list.php?key=YOUR_API_KEY&district_id="
					+ districtId + "&device_id="+prefs.getString("deviceid","failed"));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are refreshed only when a "name" entry exists; otherwise they keep their layout
		// text. The header reads name, two spaces, "+" and the phone number.
		if (prefs.contains("name")) {
			name.setText(prefs.getString("name", "") + "  +"
					+ prefs.getString("phone", ""));
			adleft.setText(prefs.getInt("adsleft", 0) + " Ads Left");
			location.setText(prefs.getString("loc", "") + " , "
					+ prefs.getString("subloc", ""));
			mon.setText("+" + prefs.getString("mobilemon", ""));

		}
		// Without a stored "secret", every list item just shows a not-logged-in dialog.
		if (!prefs.contains("secret")) {

			elv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("login");
					builder.setMessage("You are not Logged in")
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

					builder.create().show();
				}

			});
		} else {

			elv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions map to actions: 0 login screen, 1 payment number, 2 buying ads, 3
					// location, 4 terms page.
					if (position == 0) {
						Intent openMain = new Intent(getActivity(),
								Login.class);
						startActivity(openMain);
					} else if (position == 1) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								getActivity());
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setOrientation(LinearLayout.VERTICAL);

						final EditText input2 = new EditText(getActivity());
						input2.setInputType(InputType.TYPE_CLASS_PHONE);
						// The filter caps input at 9 characters and the OK handler rejects
						// anything shorter, so exactly 9 characters are submitted. A stored
						// 12-character value such as "256123456789" is prefilled as "123456789".
						input2.setFilters(new InputFilter[] {
								new InputFilter.LengthFilter(9)

						});
                        // show only the last 9 digits of the stored number
                        input2.setText(prefs.getString("mobilemon", "").substring(Math.max(0, prefs.getString("mobilemon", "").length() - 9)));
						layout.addView(input2);

						builder2.setTitle(getResources().getString(
								R.string.defpay));
						builder2.setMessage(getResources().getString(
								R.string.defpay2));
						builder2.setView(layout)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												// The empty check is covered by the length check as
												// well; a rejected entry shows the R.string.fnumber
												// title and sends nothing.
												if (input2.getText().toString()
														.equals("")
														|| input2.getText()
																.toString()
																.length() < 9) {
													AlertDialog.Builder builder4 = new AlertDialog.Builder(
															getActivity());
													builder4.setTitle(getResources()
															.getString(
																	R.string.fnumber));
													builder4.create().show();
												} else {
													// The fixed "256" prefix is restored before sending,
													// so the stored value again has 12 characters.
													submitinfo("256"
															+ input2.getText()
																	.toString(),
															"", "", "");
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});

						builder2.create().show();
					} else if (position == 2) {
                        // The analytics event is sent when the dialog opens, whether or not a
                        // price is then picked.
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory(getString(R.string.Categoryid))
                                .setAction("pay with buy ads")
                                .build());
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								getActivity());
						builder2.setTitle(
								getResources().getString(R.string.wcbuy))
								.setItems(R.array.prices,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The purchase is sent as the 1-based row of the
												// chosen price; picking the third row (which = 2)
												// sends "3".
												submitinfo("", which + 1 + "",
														"", "");
											}
										});

						builder2.create().show();
					} else if (position == 3) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								getActivity());
						LinearLayout layout = new LinearLayout(getActivity());
						layout.setOrientation(LinearLayout.VERTICAL);
						final Spinner input = new Spinner(getActivity());

						// A fresh town spinner for this dialog; the districts() callback fills
						// whatever spinner this field holds when the reply arrives.
						input3 = new Spinner(getActivity());

						dists = new ArrayList<String>();
						distcomp = new ArrayList<String>();
						distcomp.addAll(Arrays.asList(getResources()
								.getStringArray(R.array.districts)));

						// Sorting only the copy keeps distcomp in resource order. For example, a
						// name third in the resource array but first after sorting is displayed
						// first and is sent as id 2.
						dists.addAll(distcomp);
						Collections.sort(dists);

						input.setAdapter(new ArrayAdapter<String>(getActivity(),
								android.R.layout.simple_list_item_1, dists) {
							public View getView(int position,
									View convertView, ViewGroup parent) {
								View v = super.getView(position, convertView,
										parent);

								if (convertView == null) {
									((TextView) v).setTypeface(typeface);
								}
								return v;
							}
						});
						// The saved location is upper-cased before lookup, with "KAMPALA" used
						// when none is stored, so it matches only entries stored in upper case.
						input.setSelection(dists.indexOf(prefs
								.getString("loc", "KAMPALA").toUpperCase()));

						input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View selectedView, int selectedPosition, long selectedId) {
								// Resetting to the placeholder on every district change, including
								// the initial selection, keeps the previous district's towns from
								// being submitted while the new list loads.
								input3.setAdapter(new ArrayAdapter(
										getActivity(),
										android.R.layout.simple_list_item_1,
										loading));

								districts(distcomp.indexOf(input
										.getSelectedItem()));

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

						layout.addView(input);
						layout.addView(input3);

						builder2.setTitle(getResources().getString(
								R.string.defloc));
						builder2.setView(layout)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

												// While the placeholder is still showing, OK closes
												// the dialog without sending anything.
												if (!input3
														.getSelectedItem()
														.toString()
														.equals("-Loading-")) {
													submitinfo(
															"",
															"",
															input
																	.getSelectedItem()
																	.toString(),
															input3
																	.getSelectedItem()
																	.toString());
													// This runs before the server replies, so it shows
													// the old values; the success path in submitinfo
													// refreshes again.
													onResume();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});

						builder2.create().show();
					}  else if (position == 4) {
						String url = "http://market.example/terms";
						// Opens the terms page in whatever app handles the URL, normally a
						// browser.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				}

			});
		}

	}
}
