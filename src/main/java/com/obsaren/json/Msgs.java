/*
 * Holds a msgs list whose entries use a subset of ItemJson's item field names, all as strings,
 * without pending, relative or seller_id.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Msgs {

	public ArrayList<msgs> msgs;

	public class msgs {
		public String s_title;
		public String pk_i_id;
		public String dt_pub_date;
		public String i_price;
		public String s_description;
		public String s_path;
		public String fk_c_currency_code;
		public String item_id;
		public String msg_status;
		public String msg;
		public String bargain;
		public String thread_id;
		public String s_contact_name;
		public String from_user;
		public String dated;

	}

}
