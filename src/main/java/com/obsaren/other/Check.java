/*
 * Helpers that read a Bundle entry by key, each returning a fixed default when the key is absent
 * or maps to null: "Recent Items", the Search class, or 6. extras itself must be non-null.
 */
package com.obsaren.other;

import android.os.Bundle;

import com.obsaren.Search;

public class Check {

	public String checkString(Bundle extras, String key) {
		String keyvalue = "Recent Items";
		if (extras.get(key) != null) {
			keyvalue = extras.get(key).toString();
		}
		return keyvalue;
	}
	
	public Class<?> checkclass(Bundle extras, String key) {
		Class<?> keyvalue = Search.class;
		if (extras.get(key) != null) {
			// The stored value must be a Class object; anything else throws ClassCastException.
			keyvalue = (Class<?>) extras.get(key);
		}
		return keyvalue;
	}

	public int checkInt(Bundle extras, String key) {
		int keyvalue = 6;
		if (extras.get(key) != null) {
			// Parses the value's text, so the String "12" and the Integer 12 both give 12.
			// Non-numeric text throws NumberFormatException.
			keyvalue = Integer.parseInt(extras.get(key).toString());
		}
		return keyvalue;
	}

}
