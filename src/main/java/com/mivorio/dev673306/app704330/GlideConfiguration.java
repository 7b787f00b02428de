package com.mivorio.dev673306.app704330;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {

  @Override
  public final void a(GlideBuilder builder) {
    // Decodes images as 32-bit ARGB, using more memory for full colour and alpha.
    builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
