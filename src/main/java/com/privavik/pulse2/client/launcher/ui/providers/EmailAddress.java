package com.privavik.pulse2.client.launcher.ui.providers;

import java.util.regex.Pattern;

public class EmailAddress {

	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*" //$NON-NLS-1$
					+ "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}"); //$NON-NLS-1$

	/**
	 * @return whether the text is one e-mail address (local part, @, a domain
	 *         with at least one dot), without blanks
	 */
	public static boolean isValidEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}
}
