/*
 * Holds a list of yourb records, each carrying the int fields ads_left and new_msgs.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Balance {
	public ArrayList<yourb> yourb;

	public class yourb {
		public int ads_left;
		public int new_msgs;
	}

}
