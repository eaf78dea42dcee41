// Stand-in for the Glide image library's module interface: compile-only, nothing here loads images with Glide.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    /** Applies the module's options to the builder. */
    void a(GlideBuilder builder);
}
