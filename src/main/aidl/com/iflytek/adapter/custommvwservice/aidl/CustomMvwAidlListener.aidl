package com.iflytek.adapter.custommvwservice.aidl;

/**
 * Results that the wakeup service sends back to one client.
 */
interface CustomMvwAidlListener {

	void onMVWWakeup(int nMvwId, int nMvwScore);

	void onVwInited(boolean state, int error);

}
