// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDynamicProperties {
	private final List<String> names = new ArrayList<String>();

	public void addDynamicProperty(String name) {
		names.add(name);
	}

	public String[] getDynamicProperty() {
		return names.toArray(new String[0]);
	}
}
