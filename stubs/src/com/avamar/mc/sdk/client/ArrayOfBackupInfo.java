// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ArrayOfBackupInfo {
	private final BackupInfo[] items;

	ArrayOfBackupInfo(BackupInfo[] items) {
		this.items = items;
	}

	public BackupInfo[] getBackupInfo() {
		return items;
	}
}
