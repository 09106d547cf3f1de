// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class RetentionTag {
	private final String value;

	RetentionTag(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
