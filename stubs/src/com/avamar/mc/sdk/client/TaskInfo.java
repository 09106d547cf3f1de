// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class TaskInfo {
	private final Object result;

	TaskInfo(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}
}
