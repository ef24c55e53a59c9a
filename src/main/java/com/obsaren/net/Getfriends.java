package com.obsaren.net;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.obsaren.R;

/**
 * Sends the phone numbers of the contacts as the "numbers" field (through Submit_no) and hands
 * the server's list of registered friends to the observer.
 */
public class Getfriends extends Submit_no {
	TheObserver2 observer;

	public void setObserver(TheObserver2 observer) {
		this.observer = observer;
	}

	@Override
	protected Long doInBackground(Object... arg0) {
		context = (Context) arg0[0];
		prefs = context.getSharedPreferences("belugases", Context.MODE_PRIVATE);
		// When prefs are missing, this sends key "", user_id 0 and device_id "failed".
		String url = context.getResources().getString(R.string.kadeal) + "friends.php?key="
				+ prefs.getString("secret", "") + "&user_id=" + prefs.getInt("user_id", 0)
				+ "&device_id=" + prefs.getString("deviceid", "failed");
		try {
			return super.doInBackground(context, url, numbers());
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The contacts' numbers joined by commas, as they are stored on the phone.
	 */
	private String numbers() {
		StringBuilder numbers = new StringBuilder();
		Cursor c = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		// A null cursor yields "". Example: two contacts give "0772000001,+256701000002".
		while (c != null && c.moveToNext()) {
			if (numbers.length() > 0) {
				numbers.append(",");
			}
			numbers.append(c.getString(0));
		}
		if (c != null) {
			c.close();
		}
		return numbers.toString();
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		// This runs even when doInBackground returned null, so setObserver must be called before
		// execute.
		observer.Callback(x);
	}
}
