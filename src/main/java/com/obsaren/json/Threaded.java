/*
 * Holds a msgs list of seller_msg, buyer_msg and from_user string triples.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Threaded {
	public ArrayList<msgs> msgs;

	public class msgs {
		public String seller_msg;
		public String from_user;
		public String buyer_msg;
	}

}
