/*
 * Wraps one String array named District, which is null until assigned.
 */
package com.obsaren.json;

public class Districts {
	public String District[];
}
