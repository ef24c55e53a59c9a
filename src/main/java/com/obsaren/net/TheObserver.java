/*
 * Callback contract that hands a single String result to a listener.
 */
package com.obsaren.net;

public interface TheObserver {
	void Callback(String x);

}
