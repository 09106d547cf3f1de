// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfClientInfo {
	private final ClientInfo[] items;

	ArrayOfClientInfo(ClientInfo[] items) {
		this.items = items;
	}

	public ClientInfo[] getClientInfo() {
		return items;
	}
}
