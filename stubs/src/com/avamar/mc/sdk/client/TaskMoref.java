// Stand-in for the backup server's Management Console SDK, written for this project (not the vendor's code).
package com.avamar.mc.sdk.client;

/** A finished task: the stand-in computes the result when the task is made. */
public class TaskMoref extends Moref {
	final Object result;

	TaskMoref(Object result) {
		this.result = result;
	}
}
