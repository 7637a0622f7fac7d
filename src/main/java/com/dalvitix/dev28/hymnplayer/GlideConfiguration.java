package com.dalvitix.dev28.hymnplayer;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Decodes images at 32 bits per pixel with alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
