// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

import java.util.Calendar;

public class DateFilter {
	Calendar after, before;

	public void setAfter(Calendar after) {
		this.after = after;
	}

	public void setBefore(Calendar before) {
		this.before = before;
	}
}
