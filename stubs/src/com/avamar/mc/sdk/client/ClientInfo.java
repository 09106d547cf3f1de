// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ClientInfo {
	private final String directory, name, id, clientVersion;

	ClientInfo(String directory, String name, String id, String clientVersion) {
		this.directory = directory;
		this.name = name;
		this.id = id;
		this.clientVersion = clientVersion;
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

	public String getClientVersion() {
		return clientVersion;
	}
}
