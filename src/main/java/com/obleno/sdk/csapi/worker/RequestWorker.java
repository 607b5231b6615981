/*
 * Runs a task's process on whatever thread executes run, then posts its deliver to the main
 * looper, so deliver always follows a finished process.
 */
package com.obleno.sdk.csapi.worker;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.csapi.loader.RequestTask;

/**
 * Runs a request task on the current (worker) thread and delivers its result on the main thread.
 */
public class RequestWorker implements Runnable {

	private final RequestTask task;

	public RequestWorker(RequestTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// If process throws, the exception leaves run and deliver is never posted.
		task.process();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				task.deliver();
			}
		});
	}
}
