// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfRetentionTag {
	private final RetentionTag[] items;

	ArrayOfRetentionTag(RetentionTag[] items) {
		this.items = items;
	}

	public RetentionTag[] getRetentionTag() {
		return items;
	}
}
