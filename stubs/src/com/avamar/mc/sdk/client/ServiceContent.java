// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

public class ServiceContent {
	private final String version;

	ServiceContent(String version) {
		this.version = version;
	}

	public DomainMoref getRootDomain() {
		return Moref.of(new DomainMoref(), "/", "/", "/");
	}

	public AboutInfo getAbout() {
		return new AboutInfo(version);
	}

	public SystemServiceMoref getSystemService() {
		return new SystemServiceMoref();
	}

	public BackendStorageServiceMoref getBackendStorageService() {
		return new BackendStorageServiceMoref();
	}
}
