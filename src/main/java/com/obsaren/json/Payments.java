/*
 * Holds a payment_details list whose entries give id, pay_status and pay_method as strings and
 * ads_left as an int.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Payments {
	public ArrayList<payment_details> payment_details;

	public class payment_details {
		public String pk_i_id;
		public int ads_left;
		public String pay_status;
		public String pay_method;
	}

}
