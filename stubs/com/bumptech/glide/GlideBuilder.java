// Stand-in for the Glide image library's builder: compile-only, holds the option the app's module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** Decode format of loaded bitmaps. */
    public DecodeFormat g;
}
