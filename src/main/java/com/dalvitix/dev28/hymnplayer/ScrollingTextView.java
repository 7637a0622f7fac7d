package com.dalvitix.dev28.hymnplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Pretends to be always "focused".
 * This causes Android's "marquee" to be always running, acting like a scrolling TextView.
 * It also causes the marquee's horizontal scrolling to occur even if there are multiple TextView's
 * on the screen.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loss of focus is never passed on, so the marquee is not stopped when another view takes
     * focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused){
            super.onWindowFocusChanged(focused);
        }
    }

    /**
     * Always true, so the marquee keeps scrolling even when the view has no real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
