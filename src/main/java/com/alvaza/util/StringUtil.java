package com.alvaza.util;

public class StringUtil {

	// Takes even-index characters from f0 and odd-index characters from f1;
	// returns an empty string if the lengths differ.
	public static String MergeCrossString(String f0, String f1) {
		String f2 = "";

		// Strings of unequal length yield "". With equal lengths, "abcd" and "wxyz" give "axcz".
		if (f0.length() != f1.length()) {
			return f2;
		}

		for (int i = 0; i < f0.length(); i++) {
			if (i%2 == 0 ) {
				f2 = f2 + f0.charAt(i);
			} else {
				f2 = f2 + f1.charAt(i);
			}
		}
		return f2;
	}
}
