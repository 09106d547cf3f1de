// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfNodeStatusInfo {
	private final NodeStatusInfo[] items;

	ArrayOfNodeStatusInfo(NodeStatusInfo[] items) {
		this.items = items;
	}

	public NodeStatusInfo[] getNodeStatusInfo() {
		return items;
	}
}
