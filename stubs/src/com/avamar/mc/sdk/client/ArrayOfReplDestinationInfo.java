// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfReplDestinationInfo {
	private final ReplDestinationInfo[] items;

	ArrayOfReplDestinationInfo(ReplDestinationInfo[] items) {
		this.items = items;
	}

	public ReplDestinationInfo[] getReplDestinationInfo() {
		return items;
	}
}
