package com.obsaren.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not rebuilt: the mobile-money billing service that sells ad-credit packages
 * (update_profile.php with buy=N, N numbered from 1 as in R.array.prices). A request is only
 * recorded as pending; nothing is credited until a test calls
 * {@link MarketServer#markPaid(int)}, which stands for the payment notification.
 */
final class MobileMoney {
	/** Ad credits per package number: the one table of package sizes. */
	static final Map<Integer, Integer> PACKAGE_CREDITS = new HashMap<Integer, Integer>();
	static {
		PACKAGE_CREDITS.put(1, 5);
		PACKAGE_CREDITS.put(2, 12);
		PACKAGE_CREDITS.put(3, 30);
	}

	private final Map<Integer, List<Integer>> pending = new HashMap<Integer, List<Integer>>();

	/** Records a purchase request; false for an unknown package. */
	synchronized boolean request(int userId, int packageNo, String mmoneyNumber) {
		if (!PACKAGE_CREDITS.containsKey(packageNo)) {
			return false;
		}
		List<Integer> list = pending.get(userId);
		if (list == null) {
			list = new ArrayList<Integer>();
			pending.put(userId, list);
		}
		list.add(packageNo);
		System.out.println("Mobile money: user " + userId + " asked for package " + packageNo
				+ " from " + mmoneyNumber);
		return true;
	}

	/** Marks the user's pending purchases paid and returns the credits they bought. */
	synchronized int markPaid(int userId) {
		List<Integer> list = pending.remove(userId);
		int credits = 0;
		if (list != null) {
			for (int packageNo : list) {
				credits += PACKAGE_CREDITS.get(packageNo);
			}
		}
		return credits;
	}
}
