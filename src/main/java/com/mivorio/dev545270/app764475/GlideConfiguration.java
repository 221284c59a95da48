package com.mivorio.dev545270.app764475;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        // decode bitmaps as ARGB_8888 where possible
        options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
