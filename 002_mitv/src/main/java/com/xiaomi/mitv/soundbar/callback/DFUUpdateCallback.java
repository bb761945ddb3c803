/*
 * Listener for a firmware update run, receiving progress, chunk and finish events, raw client
 * requests, state bytes, fetched versions and failure reasons.
 */
package com.xiaomi.mitv.soundbar.callback;

public interface DFUUpdateCallback {

	/**
	 * Numeric codes, one and two, declared next to failUpdate(int reason).
	 */
	int error_down_fail = 1;
	int error_verification_fail = 2;

	void afterUpdateToFetchNewVersion();

	void anotherChunkDone();

	void finishData();

	void failUpdate(int reason);

	void dfuClientRequest(byte[] data);

	void setDfuState(byte status, byte[] data);

	void event(String event);

	void startDfu();
	
	void versionFetchCallBack(String ver);

	void progress(int position);

}
