/*
 * Answers the session's bind inside Robolectric and keeps, per client id, the latest keyword list
 * and listener from either start method, since both share one path. stopCustomIvw forgets a client
 * and always returns SUCCESS, and hear() wakes every kept client whose list holds the word.
 */
package com.iflytek.adapter.custommvwservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;

import com.iflytek.adapter.custommvwservice.aidl.CustomMvwAidlListener;
import com.iflytek.adapter.custommvwservice.aidl.CustomMvwAidlService;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the wakeup service, which lives in another app on the device with the microphone
 * and the speech engine; those are not rebuilt here. It keeps each client's keywords and
 * listener, and hear() stands in for the microphone hearing a word. install() does the host's
 * part under Robolectric: it answers the session's bind with this service.
 */
public class StubCustomMvwService extends CustomMvwAidlService.Stub {

	public static final String PACKAGE = "stubs.custommvwservice";

	private Map<String, List<String>> keywordsMap = new HashMap<String, List<String>>();
	private Map<String, CustomMvwAidlListener> listenerMap = new HashMap<String, CustomMvwAidlListener>();

	/**
	 * Installs this service's package with the service action, as the service app does, and
	 * registers this service for the bind.
	 */
	public void install(Application application) throws Exception {
		ComponentName name = new ComponentName(PACKAGE, getClass().getName());
		ShadowPackageManager packages = shadowOf(application.getPackageManager());
		packages.addServiceIfNotPresent(name);
		packages.addIntentFilterForService(name, new IntentFilter("com.iflytek.CustomMVWService"));
		ShadowApplication host = shadowOf(application);
		host.setComponentNameAndServiceForBindService(name, this);
		// as on a device, unbinding does not report a disconnect
		host.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@Override
	public int startForegroundIvw(String clientId, List<String> keywords,
			boolean needSpWords, String callerPackageName,
			CustomMvwAidlListener listener) throws RemoteException {
		return startIvw(clientId, keywords, listener);
	}

	@Override
	public int startBackgroundIvw(String clientId, List<String> keywords,
			boolean needSpWords, CustomMvwAidlListener listener)
			throws RemoteException {
		return startIvw(clientId, keywords, listener);
	}

	private int startIvw(String clientId, List<String> keywords,
			CustomMvwAidlListener listener) throws RemoteException {
		if (keywords == null || keywords.isEmpty()) {
			listener.onVwInited(false, CustomMvwCode.START_FAILED);
			return CustomMvwCode.START_FAILED;
		}
		keywordsMap.put(clientId, keywords);
		listenerMap.put(clientId, listener);
		listener.onVwInited(true, CustomMvwCode.SUCCESS);
		return CustomMvwCode.SUCCESS;
	}

	@Override
	public int stopCustomIvw(String clientId) {
		keywordsMap.remove(clientId);
		listenerMap.remove(clientId);
		return CustomMvwCode.SUCCESS;
	}

	/**
	 * The microphone hears word: each client whose keywords hold it is woken with its index.
	 */
	public void hear(String word, int score) throws RemoteException {
		for (Map.Entry<String, List<String>> entry : keywordsMap.entrySet()) {
			int index = entry.getValue().indexOf(word);
			if (index >= 0) {
				listenerMap.get(entry.getKey()).onMVWWakeup(index, score);
			}
		}
	}

}
