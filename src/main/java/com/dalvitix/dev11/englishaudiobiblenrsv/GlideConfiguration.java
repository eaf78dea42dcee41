/*
 * Implements Glide's GlideModule; its one method sets field g of the supplied GlideBuilder to
 * DecodeFormat.PREFER_ARGB_8888.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void a(GlideBuilder builder)
    {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
