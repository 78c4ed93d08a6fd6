/*
 * Callbacks through which an asynchronous classifier reports model load, run, unload, timeout,
 * error and service death.
 */
package com.talrobex.dorvizo.ai.classifier;

public interface ImageClassifierInterface {
	void onLoadModelDone(int status);
	void onRunModelDone(int status, String []resStr);
	void onUnloadModelDone(int status);
	void onTimeout(int status);
	void onError(int status, int event_data);
	void onServiceDied();
}
