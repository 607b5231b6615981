/*
 * Pairs a Runnable with the delay in milliseconds before it runs.
 */
package com.obleno.sdk.csapi.loader;

class DelayedRunnable {
	public int delayMillis;
	public Runnable task;

	public DelayedRunnable(Runnable task, int delayMillis) {
		super();
		this.task = task;
		this.delayMillis = delayMillis;
	}

}
