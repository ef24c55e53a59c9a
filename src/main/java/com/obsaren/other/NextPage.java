/*
 * Callback contract that delivers one integer value to a listener.
 */
package com.obsaren.other;

public interface NextPage {
	void Callback(int x);

}
