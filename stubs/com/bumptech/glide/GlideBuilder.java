package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder: holds the decode format that modules set.
 */
public final class GlideBuilder {
	public DecodeFormat decodeFormat;
}
