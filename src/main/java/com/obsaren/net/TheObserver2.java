/*
 * Callback contract that delivers one String result to a listener.
 */
package com.obsaren.net;

public interface TheObserver2 {
	void Callback(String x);

}
