package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for Glide's obfuscated module interface: a module changes the builder's options.
 */
public interface a {
	void a(GlideBuilder builder);
}
