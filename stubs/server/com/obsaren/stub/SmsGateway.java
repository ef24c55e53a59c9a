package com.obsaren.stub;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN, not rebuilt: the SMS gateway that carries the sign-up code to the user's phone. It
 * prints the message and keeps the last code per number so that a test can read it back through
 * {@link MarketServer#lastCode(String)}. No SMS is ever sent.
 */
final class SmsGateway {
	private final Map<String, String> lastCodes = new HashMap<String, String>();

	synchronized void sendCode(String phone, String code) {
		System.out.println("SMS to " + phone + ": code " + code);
		lastCodes.put(phone, code);
	}

	synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}
}
