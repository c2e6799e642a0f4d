package com.sylazo.mobile.android.qgroups.utils;

import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Validation {

	/**
	 * Returns the keys (field labels) whose value is null or blank, in the map's order; never
	 * null.
	 */
	public static List<String> validateNotEmpty(Map<String, String> fields) {
		List<String> invalidFields = new ArrayList<String>();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue() == null || field.getValue().trim().length() == 0) {
				invalidFields.add(field.getKey());
			}
		}
		return invalidFields;
	}

	/**
	 * Whole-string match against Android's built-in email pattern; email must not be null.
	 */
	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Exact, case-sensitive comparison. password must not be null, while a null repeatPassword
	 * just gives false.
	 */
	public static boolean arePasswordEquals(String password, String repeatPassword) {
		return password.equals(repeatPassword);
	}
}
