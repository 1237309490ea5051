package com.iflytek.adapter.custommvwservice;

/**
 * Result codes shared by session calls and state callbacks; 0 means success.
 */
public class CustomMvwCode {

	/**
	 * operation success
	 */
	public static final int SUCCESS = 0;

	/**
	 * remote service exception
	 */
	public static final int REMOTE_EXCEPTION = 1;

	/**
	 * bind service failed
	 */
	public static final int BIND_FAILED = 2;

	/**
	 * service busy
	 */
	public static final int SERVIER_BUSY = 3;

	/**
	 * ivw session start failed
	 */
	public static final int START_FAILED = 4;

}
