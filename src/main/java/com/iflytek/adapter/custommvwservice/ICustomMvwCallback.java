package com.iflytek.adapter.custommvwservice;

/**
 * Implemented by the calling app to receive the session's results; errId is a CustomMvwCode.
 */
public interface ICustomMvwCallback {

	/**
	 * bind state of the wakeup service
	 */
	void initCallback(boolean state, int errId);

	/**
	 * the service's wakeup init result
	 */
	void initMvwCallback(boolean state, int errId);

	/**
	 * a keyword was heard: its index in the keywords and its score
	 */
	void onWakeupResult(int nMvwId, int nMvwScore);

}
