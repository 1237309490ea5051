/*
 * Keeps one process-wide session that binds to a remote wakeup service found through an intent
 * action, and forwards foreground and background keyword wakeup requests to it over AIDL. Every
 * connection outcome goes through stateCallback, which reports to the client callback. On success,
 * stateCallback replays the stored request; on failure, it rebinds until five retries are used up.
 * The start methods store their request whenever the service is unreachable and trigger a bind.
 * Wakeup and init events from the service come in through mvwListener and are passed on to the
 * same callback.
 */
package com.iflytek.adapter.custommvwservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iflytek.adapter.custommvwservice.aidl.CustomMvwAidlListener;
import com.iflytek.adapter.custommvwservice.aidl.CustomMvwAidlService;

import java.util.List;
import java.util.UUID;

public class CustomMvwSession {

	private static String TAG = "CustomMvwSession";

	private CustomMvwAidlService mvwService;
	private boolean isBind = false;
	private String clientId = null;

	private ICustomMvwCallback mvwCallback;

	/**
	 * Created by the first getInstance call with a non-null context; later calls only swap the
	 * callback, so the first context stays in use.
	 */
	private static CustomMvwSession mInstance;
	private boolean isConnecting = false;
	private Context mContext = null;
	private Object lock = new Object();

	private static final int RETRY_COUNT = 5;
	private int serviceRetryCount = 0;

	public static CustomMvwSession getInstance(Context context,
			ICustomMvwCallback callback) {

		if (context == null) {
			return null;
		}
		if (mInstance == null) {
			mInstance = new CustomMvwSession(context, callback);
		} else {
			mInstance.setMvwCallback(callback);
		}

		return mInstance;
	}

	private CustomMvwSession(Context context, ICustomMvwCallback callback) {
		// Random per session and sent with every service call, so the service can tell this
		// client's requests apart; it stays the same across rebinds.
		clientId = UUID.randomUUID().toString();
		mContext = context;

		serviceRetryCount = 0;
		// Set before initService, because a bind failure inside the constructor already calls
		// stateCallback and must reach this callback.
		mvwCallback = callback;
		initService();
	}

	public synchronized void initService() {
		// When already connected, success is reported again, which also replays any stored request
		// through stateCallback.
		if (isBind && mvwService != null) {
			Log.d(TAG, "service already connected");
			stateCallback(true, CustomMvwCode.SUCCESS);
		} else if (!isConnecting) {
			Intent intent = new Intent("com.iflytek.CustomMVWService");

			try {
				isConnecting = true;
				// Service intents must be explicit: bind to the package that serves the action.
				intent.setPackage(mContext.getPackageManager()
						.resolveService(intent, 0).serviceInfo.packageName);
				// The service is already resolved here, so a failed bind is reported as
				// BIND_FAILED rather than REMOTE_EXCEPTION.
				boolean isSuccess = mContext.bindService(intent, conn,
						Context.BIND_AUTO_CREATE);
				if (!isSuccess) {
					Log.d(TAG, "bindService failed");
					isConnecting = false;
					isBind = false;
					// stateCallback calls back into initService. If the bind never succeeds, that
					// means the first attempt plus five retries, six in all, before
					// serviceRetryCount reaches five and stops.
					stateCallback(false, CustomMvwCode.BIND_FAILED);
				} else {
					isConnecting = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "Custom MVW Bind service failed.");
				e.printStackTrace();
				isBind = false;
				isConnecting = false;
				stateCallback(false, CustomMvwCode.REMOTE_EXCEPTION);
				return;
			}
		}
	}

	/**
	 * Replays the stored request. A foreground one is then cleared, so a later reconnect does not
	 * start it again; a background one is kept.
	 */
	private void checkLastIvw() {
		synchronized (lock) {
			if (lastKeywords != null && !lastKeywords.isEmpty()
					&& mvwService != null) {
				try {
					// The start methods set 0 for a foreground request and 1 for a background one.
					if (mvwType == 0) {
						String callerPackageName = mContext.getPackageManager()
								.getPackageInfo(mContext.getPackageName(), 0).packageName;
						mvwService.startForegroundIvw(clientId, lastKeywords,
								lastNeedSpWords, callerPackageName, mvwListener);
						lastKeywords = null;
						lastNeedSpWords = false;
						mvwType = 0;
					} else {
						mvwService.startBackgroundIvw(clientId, lastKeywords,
								lastNeedSpWords, mvwListener);
					}
				} catch (RemoteException e) {
					Log.d(TAG, "Fail to start last background ivw");
				} catch (PackageManager.NameNotFoundException e) {
					Log.d(TAG, "Fail to start last background ivw");
				}
			}
		}
	}

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Service onServiceDisconnected");
			// A dropped connection is handled as a failure, so stateCallback starts rebinding
			// within the remaining retries.
			isBind = false;
			mvwService = null;
			isConnecting = false;
			stateCallback(false, CustomMvwCode.REMOTE_EXCEPTION);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "Service Connected");
			isConnecting = false;
			// Reset on each successful connection, so a later loss gets the full five retries
			// again.
			serviceRetryCount = 0;
			mvwService = CustomMvwAidlService.Stub.asInterface(service);
			if (service == null) {
				Log.d(TAG, "Service connected failed");
				isBind = false;
				stateCallback(false, CustomMvwCode.REMOTE_EXCEPTION);
			} else {
				isBind = true;
				stateCallback(true, CustomMvwCode.SUCCESS);
			}
		}
	};

	public void setMvwCallback(ICustomMvwCallback mvwCallback) {
		this.mvwCallback = mvwCallback;
	}

	/**
	 * Passed with every start call; the service reports wakeups and engine init results through
	 * it.
	 */
	public CustomMvwAidlListener mvwListener = new CustomMvwAidlListener.Stub() {

		@Override
		public void onMVWWakeup(int nMvwId, int nMvwScore)
				throws RemoteException {
			Log.d(TAG, "custom mvw wakeup:mvwId is " + nMvwId
					+ "; nMvwScore is " + nMvwScore);

			if (mvwCallback != null) {
				mvwCallback.onWakeupResult(nMvwId, nMvwScore);
			}
		}

		@Override
		public void onVwInited(boolean state, int error)
				throws RemoteException {
			Log.d(TAG, "custom mvw onVwInited errId is " + error);
			if (mvwCallback != null) {
				mvwCallback.initMvwCallback(state, error);
			}

		}
	};

	private void stateCallback(boolean state, int errId) {
		if (mvwCallback != null) {
			mvwCallback.initCallback(state, errId);
		}

		// The client is told about the state first; only then does a success replay the stored
		// request or a failure spend one retry.
		if (state) {
			checkLastIvw();
		} else if (serviceRetryCount < RETRY_COUNT) {
			serviceRetryCount++;
			initService();
		}
	}

	/**
	 * The last request, replayed by checkLastIvw once the service connects.
	 */
	private List<String> lastKeywords = null;
	private boolean lastNeedSpWords = false;
	private int mvwType = 0;

	public int startForegroundMvw(List<String> keywords, boolean needSpWords) {
		int errId = CustomMvwCode.SUCCESS;
		synchronized (lock) {
			if (mvwService != null) {
				try {
					String callerPackageName = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).packageName;
					errId = mvwService.startForegroundIvw(clientId, keywords,
							needSpWords, callerPackageName, mvwListener);
					// A foreground request that reached the service is not stored, so a reconnect
					// does not start it again.
					lastKeywords = null;
					lastNeedSpWords = needSpWords;
					mvwType = 0;
				} catch (RemoteException e) {
					errId = CustomMvwCode.REMOTE_EXCEPTION;
					// Stored for replay once the connection comes back, while REMOTE_EXCEPTION is
					// returned now.
					lastKeywords = keywords;
					lastNeedSpWords = needSpWords;
					mvwType = 0;
				} catch (PackageManager.NameNotFoundException e) {
					errId = CustomMvwCode.REMOTE_EXCEPTION;
					lastKeywords = keywords;
					lastNeedSpWords = needSpWords;
					mvwType = 0;
				}
			} else {
				errId = CustomMvwCode.REMOTE_EXCEPTION;
				lastKeywords = keywords;
				lastNeedSpWords = needSpWords;
				mvwType = 0;
				// The caller gets REMOTE_EXCEPTION even though the stored request may start later,
				// when the bind completes.
				if (!isConnecting) {
					initService();
				}
			}
		}

		return errId;
	}

	public int startBackgroundMvw(List<String> keywords, boolean needSpWords) {
		int errId = CustomMvwCode.SUCCESS;
		synchronized (lock) {
			if (mvwService != null) {
				try {
					errId = mvwService.startBackgroundIvw(clientId, keywords,
							needSpWords, mvwListener);
					// A background request is kept even after it succeeds, so every reconnect
					// restarts it until stopMvw or release clears it.
					lastKeywords = keywords;
					lastNeedSpWords = needSpWords;
					mvwType = 1;
				} catch (RemoteException e) {
					errId = CustomMvwCode.REMOTE_EXCEPTION;
					lastKeywords = keywords;
					lastNeedSpWords = needSpWords;
					mvwType = 1;
				}
			} else {
				errId = CustomMvwCode.REMOTE_EXCEPTION;
				lastKeywords = keywords;
				lastNeedSpWords = needSpWords;
				mvwType = 1;
				if (!isConnecting) {
					initService();
				}
			}
		}

		return errId;
	}

	public int stopMvw() {
		int errId = CustomMvwCode.SUCCESS;
		synchronized (lock) {
			// Cleared before the remote call, so nothing is replayed even if stopping fails.
			lastKeywords = null;
			lastNeedSpWords = false;
			mvwType = 0;
			if (mvwService != null) {
				try {
					errId = mvwService.stopCustomIvw(clientId);
				} catch (RemoteException e) {
					errId = CustomMvwCode.REMOTE_EXCEPTION;
				}
			} else {
				errId = CustomMvwCode.REMOTE_EXCEPTION;
			}
		}

		return errId;
	}

	public int release() {
		int errId = CustomMvwCode.SUCCESS;
		synchronized (lock) {
			lastKeywords = null;
			lastNeedSpWords = false;
			mvwType = 0;
			// Returns SUCCESS only for a live connection; a pending or lost binding is still dropped.
			if (isBind && mvwService != null) {
				mContext.unbindService(conn);
				isBind = false;
				mvwService = null;
				errId = CustomMvwCode.SUCCESS;
			} else {
				Log.d(TAG, "release return REMOTE_EXCEPTION");
				try {
					// A bind may still be pending or lost, so unbinding is tried anyway.
					mContext.unbindService(conn);
				} catch (IllegalArgumentException e) {
					// nothing was bound
				}
				errId = CustomMvwCode.REMOTE_EXCEPTION;
			}
		}
		return errId;
	}

}
