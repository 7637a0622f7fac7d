/*
 * Shows or hides a screen's ad layout, according to whether its AndromoActivity reports ads as
 * enabled.
 */
package com.dalvitix.dev28.hymnplayer;

/*
 * Ad stand-in: no ad service is built into this app. An ad layout is shown, empty, only when the
 * screen's ad network turns ads on; with "none", as every screen has it, the layout is hidden.
 */

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
		// Any Activity that is not an AndromoActivity gets its layout hidden, and the placement
		// never changes the outcome.
		boolean enabled = activity instanceof AndromoActivity && ((AndromoActivity) activity).isAdEnabled();
		layout.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
