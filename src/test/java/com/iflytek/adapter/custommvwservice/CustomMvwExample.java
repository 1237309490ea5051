/*
 * Drives one session through its whole life with StubCustomMvwService under Robolectric. The stub
 * is installed first so that the bind finds it, and getInstance binds with a callback that prints
 * every event. The main looper is idled so the connection arrives before any start. Each start is
 * then followed by hear() on one of its keywords, and stopMvw and release close the session.
 */
package com.iflytek.adapter.custommvwservice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The README's example: an app's use of the session against the stand-in service, printing each
 * call. Run it with: mvn -q test -Dtest=CustomMvwExample
 */
@RunWith(RobolectricTestRunner.class)
public class CustomMvwExample {

	@Test
	public void run() throws Exception {
		StubCustomMvwService service = new StubCustomMvwService();
		Application app = RuntimeEnvironment.getApplication();
		service.install(app);

		CustomMvwSession session = CustomMvwSession.getInstance(app,
				new ICustomMvwCallback() {

					@Override
					public void initCallback(boolean state, int errId) {
						System.out.println("initCallback: " + state + ", " + errId);
					}

					@Override
					public void initMvwCallback(boolean state, int errId) {
						System.out.println("initMvwCallback: " + state + ", " + errId);
					}

					@Override
					public void onWakeupResult(int nMvwId, int nMvwScore) {
						System.out.println("onWakeupResult: " + nMvwId + ", " + nMvwScore);
					}
				});
		// the service connects
		shadowOf(getMainLooper()).idle();

		// "wake up" is at index 1 of the list, so hear() should print onWakeupResult: 1, 80 after
		// the start's own initMvwCallback line.
		System.out.println("startForegroundMvw: "
				+ session.startForegroundMvw(Arrays.asList("hello", "wake up"), false));
		service.hear("wake up", 80);
		System.out.println("startBackgroundMvw: "
				+ session.startBackgroundMvw(Arrays.asList("good morning"), true));
		// "good morning" is at index 0 of the background list, so this wakeup prints 0, 65.
		service.hear("good morning", 65);
		System.out.println("stopMvw: " + session.stopMvw());
		System.out.println("release: " + session.release());
	}

}
