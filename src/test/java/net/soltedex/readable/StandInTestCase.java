package net.soltedex.readable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderServer;

/**
 * Base of the app's tests: a fresh stand-in server per test, with the app's server settings
 * pointed at it, and a wait that runs the main looper while the app's worker threads and
 * AsyncTasks do their network and database work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
	protected ReaderServer server;

	@Before
	public void startServer() throws Exception {
		server = ReaderServer.start(0);
		System.setProperty("readable.reader_url", server.baseUrl());
		System.setProperty("readable.oauth_url", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until condition holds; fails after 20 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
