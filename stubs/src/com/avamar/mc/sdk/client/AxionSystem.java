// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class AxionSystem {
	private final String gsanSystemId, hfsAddr;

	AxionSystem(String gsanSystemId, String hfsAddr) {
		this.gsanSystemId = gsanSystemId;
		this.hfsAddr = hfsAddr;
	}

	public String getGsanSystemId() {
		return gsanSystemId;
	}

	public String getHfsAddr() {
		return hfsAddr;
	}
}
