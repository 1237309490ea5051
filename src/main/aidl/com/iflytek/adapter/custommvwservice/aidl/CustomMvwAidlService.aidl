package com.iflytek.adapter.custommvwservice.aidl;

import com.iflytek.adapter.custommvwservice.aidl.CustomMvwAidlListener;

/**
 * The wakeup service that CustomMvwSession binds to; each call returns a CustomMvwCode.
 */
interface CustomMvwAidlService {

	int startForegroundIvw(String clientId, in List<String> keywords, boolean needSpWords,
			String callerPackageName, CustomMvwAidlListener listener);

	int startBackgroundIvw(String clientId, in List<String> keywords, boolean needSpWords,
			CustomMvwAidlListener listener);

	int stopCustomIvw(String clientId);

}
