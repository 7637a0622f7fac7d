/*
 * Checks three view-level behaviours under Robolectric's native graphics: the decode format Glide
 * is configured with, which pixels ScrimInsetsFrameLayout paints, and whether ScrollingTextView's
 * marquee survives loss of window focus. The scrim and marquee tests build a bare Activity to host
 * the views. They read the result straight from drawn pixels, or from TextView's private marquee
 * state through reflection.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Native graphics mode is needed for draw to write real pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	@Test
	public void glideAppliesTheManifestModule() throws Exception {
		// getDecodeFormat is private in Glide and is reached through reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}

	@Test
	public void scrimIsDrawnOverTheInsetsOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets the scrim colour to opaque red through the custom insetForeground attribute.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		// Returning true means the layout consumed the insets: 10 pixels at the top and 5 at the
		// bottom.
		assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 5)));

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// y=5 falls in the top inset rows 0 to 9 and y=97 in the bottom rows 95 to 99, so both are
		// red, while the middle row 50 stays transparent.
		assertEquals(Color.RED, bitmap.getPixel(50, 5));
		assertEquals(Color.RED, bitmap.getPixel(50, 97));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
	}

	@Test
	public void scrollingTextViewKeepsItsMarqueeWithoutFocus() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView view = new ScrollingTextView(activity);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		view.setText("Amazing grace, how sweet the sound that saved a wretch like me");
		FrameLayout root = new FrameLayout(activity);
		// At 60 pixels wide, the long single line overflows, so a marquee has room to scroll.
		root.addView(view, new FrameLayout.LayoutParams(60, 40));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		view.onWindowFocusChanged(true);
		assertTrue(running(view));

		// The marquee must still be running after the window loses focus.
		view.onWindowFocusChanged(false);
		assertTrue(running(view));
	}

	/**
	 * Reads TextView's private mMarquee field: null means no marquee was ever started, and
	 * otherwise its private isStopped method gives the state.
	 */
	private boolean running(TextView view) throws Exception {
		Field field = TextView.class.getDeclaredField("mMarquee");
		field.setAccessible(true);
		Object marquee = field.get(view);
		if (marquee == null) {
			return false;
		}
		Method stopped = marquee.getClass().getDeclaredMethod("isStopped");
		stopped.setAccessible(true);
		return !(Boolean) stopped.invoke(marquee);
	}
}
