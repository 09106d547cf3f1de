// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfDynamicValues {
	private final DynamicValue[] items;

	ArrayOfDynamicValues(DynamicValue[] items) {
		this.items = items;
	}

	public DynamicValue[] getDynamicValue() {
		return items;
	}
}
