/*
 * Holds a constructor that accepts a Context and does nothing with it.
 */
package com.obsaren.other;

import android.content.Context;

public class PayforAds {

	public PayforAds(final Context context) {
	}

}
