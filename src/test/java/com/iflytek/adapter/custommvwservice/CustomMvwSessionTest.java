/*
 * Checks the session against StubCustomMvwService under Robolectric by recording every callback as
 * a string and comparing whole sequences. Each test starts from a cleared singleton and a newly
 * installed stub, and then sets the connection timing by hand. idle() delivers a pending bind,
 * unboundSession() makes the first bind fail, and disconnect() acts as if the service went away.
 * Together the tests fix the retry count, which requests are started again on reconnect, what stop
 * and release drop, and the callback swap in getInstance.
 */
package com.iflytek.adapter.custommvwservice;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CustomMvwSessionTest {

	/**
	 * These are the Recorder lines for a successful initCallback and a successful initMvwCallback,
	 * the latter coming from the stub's onVwInited(true, SUCCESS).
	 */
	private static final String CONNECTED = "init true 0";
	private static final String STARTED = "mvw true 0";

	/** Records each callback as a line. */
	static class Recorder extends ArrayList<String> implements ICustomMvwCallback {

		@Override
		public void initCallback(boolean state, int errId) {
			add("init " + state + " " + errId);
		}

		@Override
		public void initMvwCallback(boolean state, int errId) {
			add("mvw " + state + " " + errId);
		}

		@Override
		public void onWakeupResult(int nMvwId, int nMvwScore) {
			add("wakeup " + nMvwId + " " + nMvwScore);
		}
	}

	private Application app;
	private StubCustomMvwService service;
	private Recorder events;

	@Before
	public void setUp() throws Exception {
		// The session is a singleton, so without clearing mInstance getInstance would return the
		// previous test's session, still tied to that test's application and stub.
		Field instance = CustomMvwSession.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		service = new StubCustomMvwService();
		// The stub is installed before any getInstance call, so the session's bind resolves to
		// this test's service.
		service.install(app);
		events = new Recorder();
	}

	/**
	 * Robolectric posts onServiceConnected to the main looper, so the session has no service until
	 * this runs.
	 */
	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** A session whose first bind failed, so that a start binds again. */
	private CustomMvwSession unboundSession() {
		// The first bind throws, and the hook is cleared right away so that the next bind,
		// triggered by a start, succeeds.
		shadowOf(app).setThrowInBindService(new SecurityException());
		CustomMvwSession session = CustomMvwSession.getInstance(app, events);
		shadowOf(app).setThrowInBindService(null);
		return session;
	}

	private CustomMvwSession connect() {
		CustomMvwSession session = CustomMvwSession.getInstance(app, events);
		idle();
		return session;
	}

	/** The service goes away; the session rebinds, and the new connection comes after idle(). */
	private void disconnect() {
		// Index 0 is the session's single live connection. Because install() turned off
		// disconnect-on-unbind, this is the only way a test produces a disconnect.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
	}

	@Test
	public void connectReportsSuccess() {
		// A null context yields no session at all.
		assertNull(CustomMvwSession.getInstance(null, events));
		CustomMvwSession session = connect();
		assertEquals(asList(CONNECTED), events);

		session.initService();
		assertEquals(asList(CONNECTED, CONNECTED), events);
	}

	@Test
	public void foregroundWakeupReachesCallback() throws Exception {
		CustomMvwSession session = connect();
		assertEquals(CustomMvwCode.SUCCESS, session.startForegroundMvw(asList("a", "b"), false));
		// "b" is at index 1 of ["a", "b"], so the wakeup line reads 1 70.
		service.hear("b", 70);
		assertEquals(asList(CONNECTED, STARTED, "wakeup 1 70"), events);

		// the service's own code is returned
		assertEquals(CustomMvwCode.START_FAILED,
				session.startForegroundMvw(Collections.<String>emptyList(), false));
		assertEquals("mvw false 4", events.get(3));
	}

	@Test
	public void backgroundWakeupReachesCallback() throws Exception {
		CustomMvwSession session = connect();
		assertEquals(CustomMvwCode.SUCCESS, session.startBackgroundMvw(asList("a", "b"), true));
		service.hear("a", 55);
		assertEquals(asList(CONNECTED, STARTED, "wakeup 0 55"), events);
		assertEquals(CustomMvwCode.START_FAILED,
				session.startBackgroundMvw(Collections.<String>emptyList(), true));
	}

	@Test
	public void requestBeforeConnectionStartsOnceConnected() throws Exception {
		CustomMvwSession session = unboundSession();
		// With no service yet, the start returns REMOTE_EXCEPTION but the request is kept; after
		// idle() the rebind connects and starts it exactly once.
		assertEquals(CustomMvwCode.REMOTE_EXCEPTION,
				session.startForegroundMvw(asList("a"), false));
		idle();
		assertEquals(1, frequency(events, STARTED));
		service.hear("a", 60);
		assertEquals("wakeup 0 60", events.get(events.size() - 1));
	}

	@Test
	public void disconnectRebindsAndRestartsBackground() {
		CustomMvwSession session = connect();
		session.startBackgroundMvw(asList("a"), false);
		disconnect();
		// The disconnect is reported at once, before the rebind completes. The events are then
		// CONNECTED, STARTED, "init false 1", CONNECTED and STARTED, because the background
		// request is started again on each new connection.
		assertEquals("init false 1", events.get(2));
		idle();
		assertEquals(CONNECTED, events.get(3));
		assertEquals(2, frequency(events, STARTED));
		disconnect();
		idle();
		assertEquals(3, frequency(events, STARTED));
	}

	@Test
	public void stopDropsClientAndRequest() throws Exception {
		CustomMvwSession session = CustomMvwSession.getInstance(app, events);
		// Before the connection, stop has no service to call.
		assertEquals(CustomMvwCode.REMOTE_EXCEPTION, session.stopMvw());
		idle();
		session.startBackgroundMvw(asList("a"), false);
		assertEquals(CustomMvwCode.SUCCESS, session.stopMvw());
		// The stub has dropped the client, so no wakeup is heard. The later reconnect does not
		// start the stopped request again, so STARTED stays at one.
		service.hear("a", 60);
		disconnect();
		idle();
		assertEquals(1, frequency(events, STARTED));
		assertEquals(0, frequency(events, "wakeup 0 60"));
	}

	@Test
	public void releaseUnbindsLiveConnectionOnly() {
		CustomMvwSession session = CustomMvwSession.getInstance(app, events);
		assertEquals(CustomMvwCode.REMOTE_EXCEPTION, session.release());
		idle();
		assertEquals(CustomMvwCode.SUCCESS, session.release());
		// the pending binding was dropped too
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		// Nothing is bound any more, so a second release after a success fails.
		assertEquals(CustomMvwCode.REMOTE_EXCEPTION, session.release());
	}

	@Test
	public void getInstanceAgainSwapsCallback() throws Exception {
		CustomMvwSession session = connect();
		Recorder other = new Recorder();
		// The same instance comes back with its callback replaced, so every later event goes to
		// other and events keeps only the first connection.
		assertSame(session, CustomMvwSession.getInstance(app, other));
		session.startForegroundMvw(asList("a"), false);
		service.hear("a", 90);
		assertEquals(asList(CONNECTED), events);
		assertEquals(asList(STARTED, "wakeup 0 90"), other);
	}

	@Test
	public void failedBindReportsAndRetriesFiveTimes() {
		// With the action unbindable, the initial bind and five retries all fail by the time
		// idle() returns, giving six identical failure lines.
		shadowOf(app).declareActionUnbindable("com.iflytek.CustomMVWService");
		CustomMvwSession.getInstance(app, events);
		idle();
		assertEquals(nCopies(6, "init false 2"), events);

		// a bind that throws reports REMOTE_EXCEPTION; the spent retries are not renewed
		shadowOf(app).setThrowInBindService(new SecurityException());
		events.clear();
		// Only one attempt is made, because the earlier failures used up the retries.
		CustomMvwSession.getInstance(app, events).initService();
		assertEquals(asList("init false 1"), events);
	}

	@Test
	public void replayStartsOnlyKeptNonEmptyRequestsOnce() {
		// an empty list given before the connection is not started
		CustomMvwSession session = unboundSession();
		session.startBackgroundMvw(Collections.<String>emptyList(), false);
		idle();
		assertEquals(CONNECTED, events.get(6));
		assertEquals(0, frequency(events, STARTED) + frequency(events, "mvw false 4"));

		// a foreground request is not started again after a disconnect
		session.startForegroundMvw(asList("a"), false);
		disconnect();
		idle();
		// The foreground start is not repeated after the disconnect, so only its first STARTED
		// appears.
		assertEquals(1, frequency(events, STARTED));

		// a replayed background request is started again on a later connection
		disconnect();
		// This start happens while disconnected, so the request is kept and started once idle()
		// reconnects. It is started again after the next disconnect, which is why the last event
		// is STARTED.
		session.startBackgroundMvw(asList("a"), false);
		idle();
		disconnect();
		idle();
		assertEquals(STARTED, events.get(events.size() - 1));
	}

}
