// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

/** A reference to a managed object: its name, its id (value) and its path (description). */
public class Moref {
	private String name, value, description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	static <T extends Moref> T of(T moref, String name, String value, String description) {
		moref.setName(name);
		moref.setValue(value);
		moref.setDescription(description);
		return moref;
	}
}
