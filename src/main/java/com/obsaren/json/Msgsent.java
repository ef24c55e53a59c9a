/*
 * Holds a suc list of entries carrying msg_status and thread_id strings.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Msgsent {

	public ArrayList<suc> suc;

	public class suc {
		public String msg_status;
		public String thread_id;
	}

}
