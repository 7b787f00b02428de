/*
 * Glide module that only changes decoding: images are decoded preferring ARGB_8888, and no
 * components are registered.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 stores four bytes per pixel with a full alpha channel.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
