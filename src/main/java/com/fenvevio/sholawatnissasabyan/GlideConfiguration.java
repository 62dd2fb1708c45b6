package com.fenvevio.sholawatnissasabyan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 uses four bytes per pixel, so a 100x100 image takes 40,000 bytes.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
