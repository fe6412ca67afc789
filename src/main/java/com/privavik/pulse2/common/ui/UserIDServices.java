package com.privavik.pulse2.common.ui;

import java.util.Locale;

public class UserIDServices {

	/**
	 * @return the user id as the server knows it: without surrounding blanks,
	 *         in lower case; null for null
	 */
	public static String normalizeUserID(String userID) {
		if (userID == null) {
			return null;
		}
		return userID.trim().toLowerCase(Locale.ROOT);
	}
}
