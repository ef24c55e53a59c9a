/*
 * Holds an items list whose fields are all strings except the int seller_id. HttpWebPost parses an
 * upload reply into this type only to confirm it is well-formed before it stores the raw text.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class ItemJson {

	public ArrayList<items> items;

	public class items {
		public String item_id;
		public String pending;
		public String s_title;
		public String pk_i_id;
		public String dt_pub_date;
		public String i_price;
		public String s_description;
		public String s_path;
		public String fk_c_currency_code;
		public String msg_status;
		public String msg;
		public String bargain;
		public String thread_id;
		public String from_user;
		public int seller_id;
		public String relative;
		public String s_contact_name;
		public String dated;

	}

}
