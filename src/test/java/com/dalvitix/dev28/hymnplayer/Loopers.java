/*
 * Called after each command so that every broadcast a service posts, from any thread, has been
 * delivered before a test checks: each looper is idled once, any FileDeleter thread is joined, and
 * then the main looper is idled again.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

/** Runs what every looper holds: the services' worker threads first, then the main thread. */
class Loopers {
	static void idleAll() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			try {
				shadowOf(looper).idle();
			} catch (IllegalStateException e) {
				// FileDeleter's thread quits once its one task has run.
			}
		}
		// That thread posts its result to the main thread just before it ends.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("FileDeleter")) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
