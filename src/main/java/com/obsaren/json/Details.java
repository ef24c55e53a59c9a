/*
 * Groups two lists: items entries with description, category, seller, location, rating and contact
 * fields, and pix entries holding s_path strings.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Details {
	public ArrayList<items> items;
	public ArrayList<pix> pix;

	public class pix {
		public String s_path;

	}

	public class items {
		public String description;
		public int category_id;
		public int seller_id;
		public String category;
		public String thread_id;
		public String sub_category;
		public int sub_category_id;
		public String location;
		/**
		 * Boxed Float, so it can be null, unlike the int ids above.
		 */
		public Float rating;
		public String phone_mobile;
		public String url;

	}

}
