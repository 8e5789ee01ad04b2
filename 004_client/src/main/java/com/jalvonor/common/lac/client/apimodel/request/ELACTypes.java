/*
 * Lists the four allowed type values and tells whether a string names one of them, ignoring letter
 * case.
 */
package com.jalvonor.common.lac.client.apimodel.request;

import com.google.common.base.Strings;

public enum ELACTypes {
    account,
    ip,
    region,
    asn
    ;

	public static boolean isValid(String val) {
		// Null or empty input is rejected before the loop.
		if (Strings.isNullOrEmpty(val))
			return false;
		for (ELACTypes t : values()) {
			if (t.name().equalsIgnoreCase(val)) {
				return true;
			}
		}
		return false;
	}
}
