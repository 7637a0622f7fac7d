/*
 * Names the two spots, banner and content, that a screen passes to AdLoader.
 */
package com.dalvitix.dev28.hymnplayer;

/** Where an ad goes on a screen. */
public class AdConfig {
	public enum AdPlacement {
		BANNER,
		CONTENT
	}
}
