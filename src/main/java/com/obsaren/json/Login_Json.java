/*
 * Holds a logins list whose entries pair string fields with the ints user_id and ads_left.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Login_Json {
	public ArrayList<logins> logins;

	public class logins {
		public String username;
		public int user_id;
		public int ads_left;
		public String secret;
		public String location;
		public String sub_location;
		public String mmoney;
	}

}
