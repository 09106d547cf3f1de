// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class DomainInfo {
	private final String directory, name, id;

	DomainInfo(String directory, String name, String id) {
		this.directory = directory;
		this.name = name;
		this.id = id;
	}

	public String getDirectory() {
		return directory;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
