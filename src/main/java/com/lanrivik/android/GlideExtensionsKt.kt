/*
 * Glide extension that adds a RoundedCorners transform of the given radius and returns the builder
 * for chaining.
 */
package com.lanrivik.android

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

fun <T> RequestBuilder<T>.roundedCorners(radius: Int): RequestBuilder<T> {
    return transform(RoundedCorners(radius))
}
