package com.lanrivik.android

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Adds Glide's RoundedCorners transform with the radius in pixels, and returns the request for
 * chaining.
 */
fun <T> ImageRequest<T>.roundedCorners(radius: Int): ImageRequest<T> {
    return transform(RoundedCorners(radius))
}
