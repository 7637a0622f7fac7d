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
		shadowOf(Looper.getMainLooper()).idle();
	}
}
