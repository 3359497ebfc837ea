package com.alvaza.util;

public class StringUtil {

	// Takes even-index characters from value1 and odd-index characters from value2;
	// returns an empty string if the lengths differ.
	public static String MergeCrossString(String value1, String value2) {
		String mergeValue = "";

		// Strings of unequal length yield "". With equal lengths, "abcd" and "wxyz" give "axcz".
		if (value1.length() != value2.length()) {
			return mergeValue;
		}

		for (int i = 0; i < value1.length(); i++) {
			if (i%2 == 0 ) {
				mergeValue = mergeValue + value1.charAt(i);
			} else {
				mergeValue = mergeValue + value2.charAt(i);
			}
		}
		return mergeValue;
	}
}
