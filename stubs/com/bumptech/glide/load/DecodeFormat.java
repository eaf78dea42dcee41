// Stand-in for the Glide image library's decode format: compile-only.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
