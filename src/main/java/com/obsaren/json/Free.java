/*
 * Holds a data list whose entries mix string fields with the int counters invite_limit,
 * current_stage and invites_left, next to three stage strings.
 */
package com.obsaren.json;

import java.util.ArrayList;

public class Free {
	public ArrayList<data> data;

	public class data {
		public String link;
		public String app_name;
		public String title;
		public int invite_limit;
		public String win_amount;
		public String image;
		public String stage1;
		public String stage2;
		public String stage3;
		public int current_stage;
		public int invites_left;
		public String share_img;
	}
}
