/*
 * Two-level category holder: each categories entry has an int id, a name and its own
 * sub_categories list of id and name pairs.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class CatJson {

	public ArrayList<categories> categories;

	public class categories {
		public int fk_i_category_id;
		public String cat_name;
		public ArrayList<sub_categories> sub_categories;

		public class sub_categories {
			/**
			 * Boxed Integer, so unlike the parent's int id it can hold null.
			 */
			public Integer pk_i_id;
			public String s_name;
		}
	}

}
