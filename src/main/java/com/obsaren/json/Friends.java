/*
 * Holds a friends list. Each entry carries an int user_id, name and count strings, and a nested
 * items list whose fields, ids and prices included, are all strings.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Friends {
	public ArrayList<friends> friends;

	public class friends {
		public int user_id;
		public String user_name;
		public String total_items;
		public String s_contact_name;
		public ArrayList<items> items;

		public class items {
			public String dt_pub_date;
			public String s_title;
			public String s_path;
			public String s_description;
			public String i_price;
			public String pk_i_id;
			public String fk_c_currency_code;

		}
	}
}
