// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class DynamicValue {
	private final Object value;

	DynamicValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
