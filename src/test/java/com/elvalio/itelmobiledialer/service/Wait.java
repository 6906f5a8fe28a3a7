package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Polls a condition for up to ten seconds, running what the main looper has queued meanwhile. */
final class Wait {
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
			// The paused main looper runs posted toasts and AsyncTask results only when idled
			// here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Still false after 100 polls of 100 ms fails the test.
		assertTrue(condition.call());
	}
}
