/*
 * Holds process-wide mutable static fields for a media Uri, flags, a Bitmap list and a fixed
 * string. It has no accessors or synchronization, and the values last only as long as the process.
 */
package com.obsaren.net;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

public class Shared {
	public static Uri media;
	public static boolean canload = false;
	public static String ischat;
	public static int resumelist = 0;
	public static ArrayList<Bitmap> bmparr;
	public static String sen = "YOUR_GCM_SENDER_ID";
}
