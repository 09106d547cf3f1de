// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfAxionSystem {
	private final AxionSystem[] items;

	ArrayOfAxionSystem(AxionSystem[] items) {
		this.items = items;
	}

	public AxionSystem[] getAxionSystem() {
		return items;
	}
}
