/*
 * Defines the two-phase request that RequestWorker drives, calling process before deliver.
 */
package com.obleno.sdk.csapi.loader;

/**
 * A request: process() runs on the worker thread, deliver() on the main thread afterwards.
 */
public interface RequestTask {
	void process();

	void deliver();
}
