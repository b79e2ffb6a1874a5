/*
 * Runs around every test: before it, a backend server is started and WebServiceClient's shared
 * static serviceUrl is pointed at it; after it, the server is stopped. idleUntil lets tests wait
 * for results that arrive through the main looper.
 */
package com.galnofen.itsdolphinbusservice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

import com.galnofen.itsdolphinbusservice.webservice.WebServiceClient;

/** Starts the backend stand-in for each test and points the app's service setting at it. */
public abstract class AppTestBase {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start(0);
		// The field is static, so every client the app creates during the test posts to this
		// server.
		WebServiceClient.serviceUrl = backend.url();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds, so AsyncTask replies get delivered. */
	protected static void idleUntil(BooleanSupplier condition) {
		// Fails the test after 15 seconds. Each pass drains the main looper, then sleeps 5 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
